/*
 * Turns result packages into XML or into a zip of HTML pages. Each package's model is built
 * through ExportJsonService, and a failed package is kept in the output with its message instead
 * of aborting the export. Both exports collect failures in a local map and only at the end replace
 * the errors field that getErrors returns. The deprecated HTML entry wraps raw result XML into a
 * one-entry zip, opens it as a package and runs the list export with the default HTML parameters.
 */
package com.nornetec.arielle.export.impl;

import com.nornetec.arielle.export.ExportService;
import com.nornetec.arielle.model.PassResultTypeKey;
import com.nornetec.arielle.model.PassResultTypeKeyImpl;
import com.nornetec.arielle.resultpackage.ResultPackageAsModels;
import com.nornetec.arielle.resultpackage.impl.ResultPackageOpenServiceImpl;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.arielle.util.ZipUtil;

import static com.nornetec.arielle.util.XmlUtil.append;
import static com.nornetec.arielle.util.XmlUtil.appendText;
import static com.nornetec.arielle.util.XmlUtil.newDocument;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.io.ByteSource;
import com.google.common.io.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Exports result packages, each through its ExportJsonModel. A package that cannot be exported is
 * left out with its failure, which getErrors gives until the next export.
 * <p>
 * XML: benchmark/results/result per package, holding source_id, benchmark_run_id, header, name,
 * description, score elements (attributes pass_index, type for typed results, name and unit; the
 * value as text) and detail elements (attribute name; the value as text), or source_id and
 * error_message for a failed package.
 * <p>
 * HTML: a zip of one page per package, the template with the package's model as JSON in place of
 * the placeholder (index.html for one package, else index_1.html, index_2.html, ...), and the
 * page's support files. A failed package's page shows its error.
 */
public class ExportServiceImpl implements ExportService {

  private static final Logger log = LoggerFactory.getLogger(ExportServiceImpl.class);

  /**
   * The template and support files are resources under this folder, beside this class.
   */
  private static final String HTML_RESOURCE_FOLDER = "html/";

  /**
   * Created here, not passed in, so every instance builds its models with ExportJsonServiceImpl.
   */
  private final ExportJsonService exportJsonService = new ExportJsonServiceImpl();
  /**
   * Replaced as a whole at the end of each export, never merged, and empty before the first one.
   */
  private ImmutableMap<ResultPackageAsModels, String> errors = ImmutableMap.of();

  @Override
  public byte[] exportAsXml(ImmutableList<ResultPackageAsModels> resultPackages, ExportParameters exportParameters) {
    // Linked, so failures keep the order of the packages.
    Map<ResultPackageAsModels, String> failures = new LinkedHashMap<>();
    Document document = newDocument();
    Element root = append(document, document, ExportConstants.RESULT_EXPORT_XML_ROOT_ELEM);
    Element results = append(document, root, ExportConstants.RESULT_EXPORT_XML_RESULTS_ELEM);
    for (ResultPackageAsModels resultPackage : resultPackages) {
      // Every package gets a result element, failed or not, so the results line up with the input
      // list.
      Element result = append(document, results, ExportConstants.RESULT_EXPORT_XML_RESULT_ELEM);
      appendText(document, result, "source_id", resultPackage.getSourceId());
      ExportJsonModel model = createModel(resultPackage, exportParameters, failures);
      if (model == null) {
        // A failed package gets only source_id and the error element.
        appendText(document, result, ExportConstants.RESULT_ERROR_ELEM, failures.get(resultPackage));
        continue;
      }
      appendText(document, result, "benchmark_run_id", model.getBenchmarkRunId());
      appendText(document, result, "header", model.getHeader());
      appendText(document, result, "name", model.getName());
      appendText(document, result, "description", model.getDescription());
      for (Map.Entry<PassResultTypeKey, NameValueUnitJson> score : model.getScores().entrySet()) {
        Element scoreNode = appendText(document, result, "score", score.getValue().getValue());
        scoreNode.setAttribute("pass_index", String.valueOf(score.getKey().getPassIndex()));
        // Only keys of PassResultTypeKeyImpl carry a result type, and other keys get no type
        // attribute.
        if (score.getKey() instanceof PassResultTypeKeyImpl) {
          scoreNode.setAttribute("type", ((PassResultTypeKeyImpl) score.getKey()).getResultType().getJavaConstantName());
        }
        scoreNode.setAttribute("name", score.getValue().getName());
        scoreNode.setAttribute("unit", score.getValue().getUnit());
      }
      // Result details, settings and OpenCL entries are all written, in that order, as the same
      // detail element, so the XML does not say which group an entry came from.
      for (NameValueJson detail : Iterables.concat(model.getResultDetails(), model.getSettings(), model.getOpenCLs())) {
        appendText(document, result, "detail", detail.getValue()).setAttribute("name", detail.getName());
      }
    }
    errors = ImmutableMap.copyOf(failures);
    return XmlUtil.documentToString(document).getBytes(Charsets.UTF_8);
  }

  @Deprecated
  @Override
  public byte[] exportAsHtml(String resultSystemName, String partialArielleResultPackageXml) {
    // Builds an in-memory zip because the package opener reads a zip; the raw XML becomes its only
    // entry.
    ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
      ZipUtil.putEntry(zip, "Arielle.xml", partialArielleResultPackageXml.getBytes(Charsets.UTF_8));
    } catch (IOException e) {
      // ByteArrayOutputStream does not fail, but the zip API declares IOException, which is
      // wrapped here as unchecked.
      throw new RuntimeException("Packing the result XML of " + resultSystemName, e);
    }
    ResultPackageAsModels resultPackage = new ResultPackageOpenServiceImpl()
        .openZip(ByteSource.wrap(zipBytes.toByteArray()), resultSystemName);
    return exportAsHtml(ImmutableList.of(resultPackage), ExportParameters.HTML_DEFAULTS);
  }

  @Override
  public byte[] exportAsHtml(ImmutableList<ResultPackageAsModels> resultPackages, ExportParameters exportParameters) {
    Map<ResultPackageAsModels, String> failures = new LinkedHashMap<>();
    ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
      // Read once and reused for every page.
      String template = new String(readResource(ExportConstants.HTML_TEMPLATE_DEFAULT), Charsets.UTF_8);
      for (int i = 0; i < resultPackages.size(); i++) {
        ResultPackageAsModels resultPackage = resultPackages.get(i);
        ExportJsonModel model = createModel(resultPackage, exportParameters, failures);
        if (model == null) {
          // A failed package still gets a page, built from a bare model that holds only the source
          // id and the error.
          ExportJsonModelImpl failed = new ExportJsonModelImpl();
          failed.setSourceId(resultPackage.getSourceId());
          failed.setError(failures.get(resultPackage));
          model = failed;
        }
        // A single package is named index.html. With three packages, the pages are index_1.html to
        // index_3.html, numbered from i + 1.
        String page = resultPackages.size() == 1 ? ExportConstants.HTML_TEMPLATE_DEFAULT
            : String.format(ExportConstants.HTML_TEMPLATE_DEFAULT_MULTI, i + 1);
        // The JSON goes into a script element, which a "</" in a value would end.
        String json = JsonUtil.serialize(model).replace("</", "<\\/");
        // String.replace swaps every occurrence of the placeholder in the template, not just the
        // first.
        ZipUtil.putEntry(zip, page, template.replace(ExportConstants.HTML_JSON_PLACEHOLDER_STRING, json).getBytes(Charsets.UTF_8));
      }
      // Added once after all pages and shared by every page.
      for (String supportFile : ExportConstants.HTML_SUPPORT_FILE_PATHS) {
        ZipUtil.putEntry(zip, supportFile, readResource(supportFile));
      }
    } catch (IOException e) {
      // A failure reading a resource or writing the zip aborts the whole export, unlike a failing
      // package, which is only recorded.
      throw new RuntimeException("Writing the HTML export", e);
    }
    errors = ImmutableMap.copyOf(failures);
    return zipBytes.toByteArray();
  }

  @Override
  public ImmutableMap<ResultPackageAsModels, String> getErrors() {
    return errors;
  }

  /**
   * Null if the package fails; its failure is then in failures.
   */
  private ExportJsonModel createModel(ResultPackageAsModels resultPackage, ExportParameters exportParameters,
      Map<ResultPackageAsModels, String> failures) {
    try {
      // Only RuntimeException is caught, so errors such as OutOfMemoryError still propagate.
      return exportJsonService.createExportJsonModel(resultPackage, exportParameters);
    } catch (RuntimeException e) {
      List<String> messages = new ArrayList<>();
      // Collects the message of every cause, outermost first, so the message reads as the source
      // id, then the wrapper's message, then the root cause's, joined by ": ".
      for (Throwable cause : Throwables.getCausalChain(e)) {
        // A cause without a message contributes its toString, which at least names its class.
        messages.add(cause.getMessage() != null ? cause.getMessage() : cause.toString());
      }
      String message = resultPackage.getSourceId() + ": " + Joiner.on(": ").join(messages);
      log.warn("Export failed: {}", message);
      // The stack trace is logged only at debug level, while the warning carries the joined
      // message.
      log.debug("Export failure", e);
      failures.put(resultPackage, message);
      return null;
    }
  }

  private static byte[] readResource(String path) throws IOException {
    // Resolved relative to this class's package, so the files must sit in an html folder under the
    // same package path. A missing file makes getResource throw IllegalArgumentException.
    return Resources.toByteArray(Resources.getResource(ExportServiceImpl.class, HTML_RESOURCE_FOLDER + path));
  }
}
