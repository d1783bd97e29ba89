// Small DOM helpers for main.js.
function el(tag, text, className) {
  var node = document.createElement(tag);
  if (text !== undefined && text !== null) node.textContent = text;
  if (className) node.className = className;
  return node;
}

// A section with a heading and a two-column table of {name, value, children} rows; nothing if
// there are no rows.
function section(parent, heading, rows) {
  if (!rows || rows.length === 0) return;
  parent.appendChild(el('h2', heading));
  var table = el('table');
  (function add(rows, className) {
    rows.forEach(function (row) {
      var tr = el('tr');
      tr.appendChild(el('td', row.name, className));
      tr.appendChild(el('td', row.unit ? row.value + ' ' + row.unit : row.value));
      table.appendChild(tr);
      if (row.children) add(row.children, 'child');
    });
  })(rows);
  parent.appendChild(table);
}
