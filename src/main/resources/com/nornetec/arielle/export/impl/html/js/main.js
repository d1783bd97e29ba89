// Shows the result the page was exported with (jsonData, the export model of one result).
(function (data) {
  var main = document.getElementById('result');
  document.getElementById('title').textContent = data.title || data.header || 'Benchmark result';
  if (data.error) {
    main.appendChild(el('p', data.sourceId, null));
    main.appendChild(el('p', data.error, 'error'));
    return;
  }
  main.appendChild(el('h2', data.header));
  if (data.score) main.appendChild(el('p', (data.score.value + ' ' + data.score.unit).trim(), 'score'));
  if (data.name) main.appendChild(el('p', data.name));
  if (data.description) main.appendChild(el('p', data.description));
  var scores = Object.keys(data.scores).map(function (key) { return data.scores[key]; });
  section(main, 'Scores', scores);
  section(main, 'Result details', data.resultDetails);
  section(main, 'Settings', data.settings);
  section(main, 'OpenCL devices', data.openCLs);
  (data.gpuInfo || []).forEach(function (gpu) { section(main, 'Graphics card ' + gpu.name, gpu.value); });
  section(main, 'Processor', data.cpuInfo);
  section(main, 'General', data.generalInfo);
})(jsonData);
