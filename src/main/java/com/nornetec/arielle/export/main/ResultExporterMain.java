/*
 * Command-line entry point that turns result packages into one XML or HTML export file. main
 * parses the arguments with Commons CLI into the commandLine field and resolves an optional
 * product. It then collects input paths, expands folders through scanForFiles and opens each file
 * as a zip package through packageOpenService. All packages go to exportService in a single call
 * for the chosen format, after which the service's collected errors are logged and the returned
 * bytes are written to the output path. The options from getOptions are used both for parsing and
 * for every help printout.
 */
package com.nornetec.arielle.export.main;

import com.nornetec.arielle.export.ExportService;
import com.nornetec.arielle.export.impl.ExportParameters;
import com.nornetec.arielle.export.impl.ExportServiceImpl;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.resultpackage.ResultPackageAsModels;
import com.nornetec.arielle.resultpackage.ResultPackageOpenService;
import com.nornetec.arielle.resultpackage.impl.ResultPackageAsModelsFromZip;
import com.nornetec.arielle.resultpackage.impl.ResultPackageOpenServiceImpl;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.io.ByteSource;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultExporterMain {
    /**
     * Holds the parsed arguments; only main(ImmutableList) assigns it, and every later option read
     * in that method depends on that parse having succeeded.
     */
    private CommandLine commandLine;
    Logger log = LoggerFactory.getLogger(ResultExporterMain.class);

    /**
     * Both services are created once per instance; exportService is asked for its errors after the
     * export call, so the same instance must do both the export and the error lookup.
     */
    private ResultPackageOpenService packageOpenService = new ResultPackageOpenServiceImpl();
    private ExportService exportService = new ExportServiceImpl();

    /**
     * Builds a fresh option set on each call through the static OptionBuilder, whose settings
     * accumulate until create() consumes them, so each group of calls must end in create before
     * the next option starts.
     */
    public Options getOptions() {

        Options options = new Options();

        // @formatter:off

        OptionBuilder.withLongOpt("help");
        OptionBuilder.withDescription("Print this help");
        options.addOption(OptionBuilder.create('h'));

        OptionBuilder.withLongOpt("product");
        OptionBuilder.withDescription("This is only required when opening some legacy result files. Product short name eg. " +
                "pcm8, 3dm, 3dma, pcma may be needed to open some old broken result files.");
        OptionBuilder.hasArg();
        OptionBuilder.withType(String.class);
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("format");
        OptionBuilder.withDescription("Format to output: xml or html");
        OptionBuilder.hasArg();
        // Because format and output are required, the parser rejects any command line that lacks
        // them, even one that only asks for help.
        OptionBuilder.isRequired();
        OptionBuilder.withType(String.class);
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("output");
        OptionBuilder.withDescription("Where to write the output file");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withType(String.class);
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("export-untyped");
        OptionBuilder.withDescription("If defined, untyped measurements are exported in addition to normal measurements");
        options.addOption(OptionBuilder.create());

        // @formatter:on

        return options;
    }

    public static void main(String args[]) {
        new ResultExporterMain().main(ImmutableList.copyOf(args));
    }

    public void main(ImmutableList<String> args) {

        Options options = getOptions();
        try {
            commandLine = new PosixParser().parse(options, args.toArray(new String[0]));
        } catch (MissingOptionException e) {
            System.out.println(e.getMessage());
            System.out.println();
            printHelp(options);
            return;
        } catch (ParseException e) {
            // Any other parse error is logged with its stack trace; like the branch above, the
            // method then returns normally instead of throwing.
            log.error("Parsing args", e);
            printHelp(options);
            return;
        }

        if (commandLine.hasOption("help")) {
            printHelp(options);
        } else {

            // Product
            Product product = null;
            if (commandLine.hasOption("product")) {
                String shortName = commandLine.getOptionValue("product");
                // An unrecognised short name yields Product.UNKNOWN, which aborts after showing
                // help; an absent option leaves product null, so packages are opened without one.
                product = Product.parseShortName(shortName);
                if (product == Product.UNKNOWN) {
                    printHelp(options);
                    throw new RuntimeException("Failed to parse product short name. " + shortName);
                }
            }

            // Input
            ArrayList<File> inputFiles = new ArrayList<>();
            if (commandLine.hasOption("input")) {
                File file = new File(commandLine.getOptionValue("input"));
                inputFiles.add(file);
                if (commandLine.getArgs().length > 0) {
                    printHelp(options);
                    throw new RuntimeException("Unrecognized arguments: " + Joiner.on(" ").join(commandLine.getArgs()));
                }
            } else {
                for (String file : commandLine.getArgs()) {
                    inputFiles.add(new File(file));
                }
            }
            if (inputFiles.size() == 0) {
                System.out.println("No input files or folders were given.");
                printHelp(options);
                return;
            }
            // If input file is a folder, scan listFiles
            scanForFiles(inputFiles);

            log.info("Processing " + inputFiles.size() + " files");


            // Output
            File outputFile = new File(commandLine.getOptionValue("output"));
            try {
                // Writes placeholder text to the output path before any package is opened, so an
                // unwritable destination fails early; if the export later returns null, the file
                // keeps this placeholder.
                Files.asByteSink(outputFile).write("exporting".getBytes(Charsets.UTF_8));
            } catch (IOException e) {
                throw new RuntimeException("Failed to write " + outputFile, e);
            }

            // Open
            ImmutableList.Builder<ResultPackageAsModels> packages = new ImmutableList.Builder<>();
            for (File inputFile : inputFiles) {
                ByteSource inputBytes = Files.asByteSource(inputFile);
                ResultPackageAsModelsFromZip pkg;
                if (product == null) {
                    // Without product
                    pkg = packageOpenService.openZip(inputBytes, inputFile.getAbsolutePath());
                }else {
                    // With product
                    pkg = packageOpenService.openZip(inputBytes, product, inputFile.getAbsolutePath());
                }
                packages.add(pkg);
            }

            // Export
            ExportParameters exportParameters;
            byte[] out;
            String format = commandLine.getOptionValue("format");
            boolean exportUntyped = commandLine.hasOption("export-untyped");
            // Matching is exact and case-sensitive, so "XML" falls to the default branch and
            // aborts; format cannot be null here because the option is required.
            switch (format) {
                case "xml":
                    // The two formats differ only in the level-type constant passed; the second
                    // argument is false in both, and the third carries the --export-untyped flag.
                    exportParameters = new ExportParameters(ExportParameters.ALL_LEVEL_TYPES_BUT_LOWEST, false, exportUntyped);
                    out = exportService.exportAsXml(packages.build(), exportParameters);
                    break;
                case "html":
                    exportParameters = new ExportParameters(ExportParameters.ALL_LEVEL_TYPES_BUT_OVERALL, false, exportUntyped);
                    out = exportService.exportAsHtml(packages.build(), exportParameters);
                    break;
                default:
                    throw new RuntimeException("Unknown format " + format);
            }
            // Errors are read from the service after the export and do not stop the write below;
            // each entry's message is logged, followed by the product hint.
            ImmutableMap<ResultPackageAsModels, String> errors = exportService.getErrors();
            if (errors.size() > 0) {
                log.info("Export failed for following files:");
                for (Map.Entry<ResultPackageAsModels, String> error : errors.entrySet()) {
                    log.info("   * {}", error.getValue());
                }
                log.info("You can try to define the product (--product option) from the following list:");
                log.info("   * 3dm (3DMark)");
                log.info("   * 3dma (3DMark Android)");
                log.info("   * pcm8 (PCMark 8)");
                log.info("   * pcma (PCMark for Android)");
                log.info("eg. define the product by giving option such as --product pcm8");

            }
            // A null result writes nothing and leaves the placeholder from the early write.
            if (out != null) {
                try {
                    Files.asByteSink(outputFile).write(out);
                } catch (IOException e) {
                    throw new RuntimeException("Failed to write " + outputFile, e);
                }
            }
        }
    }

    /**
     * Expands folders depth-first without recursion. pos advances only past plain files, while a
     * folder at pos is replaced by its children in File sort order, which are then examined from
     * that same position. For example, [a/, x.zip], where a holds b/ and c.zip, becomes [b/,
     * c.zip, x.zip], and then b's contents take b's slot. An empty folder simply drops out, so the
     * list can end up empty.
     */
    private void scanForFiles(ArrayList<File> inputFiles) {
        int pos = 0;
        while (pos < inputFiles.size()) {
            File f = inputFiles.get(pos);
            if (!f.exists()) {
                throw new RuntimeException("File " + f.getAbsolutePath() + " does not exist.");
            }
            if (f.isDirectory()) {
                File[] children = f.listFiles();
                // listFiles returns null when the folder cannot be listed; that case is turned
                // into an exception instead of being treated as empty.
                if (children == null) {
                    throw new RuntimeException("Folder " + f.getAbsolutePath() + " cannot be listed.");
                }
                inputFiles.remove(pos);
                inputFiles.addAll(pos, ImmutableSortedSet.copyOf(children));
            } else {
                pos++;
            }
        }
    }

    private void printHelp(Options options) {
        HelpFormatter helpFormatter = new HelpFormatter();
        helpFormatter.setOptionComparator(null);
        helpFormatter.printHelp("arielle-result-exporter [OPTIONS]... [INPUT]...\n" +
                "Export Nornetec result files into XML or HTML formats. " +
                "Input can be result files or directories containing result files.\n", options);
    }
}
