// Writes the view binding classes (databinding/*Binding.java) for the app's layouts with the
// binding compiler that the Android build uses, as it does with viewBinding enabled.
// Arguments: res folder, output source folder, work folder, app package.
import android.databinding.tool.BaseDataBinder;
import android.databinding.tool.LayoutXmlProcessor;
import android.databinding.tool.store.LayoutInfoInput;
import android.databinding.tool.writer.JavaFileWriter;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class ViewBindings {
    public static void main(String[] args) throws Exception {
        File res = new File(args[0]).getAbsoluteFile(), out = new File(args[1]), work = new File(args[2]).getAbsoluteFile();
        String appPackage = args[3];
        JavaFileWriter writer = new JavaFileWriter() {
            @Override
            public void writeToFile(String name, String contents) {
                // Names arrive dotted, so a class a.b.CBinding is written to
                // out/a/b/CBinding.java.
                File file = new File(out, name.replace('.', '/') + ".java");
                file.getParentFile().mkdirs();
                try {
                    Files.writeString(file.toPath(), contents);
                } catch (java.io.IOException e) {
                    // The overridden method declares no checked exception, so an IO failure is
                    // rethrown unchecked and ends the run.
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void deleteFile(String name) {
                new File(out, name.replace('.', '/') + ".java").delete();
            }
        };
        // The lambda file -> file maps each layout file to itself as its original.
        LayoutXmlProcessor processor = new LayoutXmlProcessor(appPackage, writer, file -> file, true);
        // The input is not incremental and its processed layouts go to work/res; the two flags
        // after it turn view binding on and data binding off.
        processor.processResources(new LayoutXmlProcessor.ResourceInput(false, res, new File(work, "res")), true, false);
        File info = new File(work, "info"), log = new File(work, "log");
        // The log folder is created up front, and the layout info files written to work/info
        // become the inputs listed next.
        log.mkdirs();
        processor.writeLayoutInfoFiles(info);
        LayoutInfoInput.Args input = new LayoutInfoInput.Args(List.of(info.listFiles()), List.of(), info, List.of(),
                new File(work, "artifacts"), log, appPackage, false, null, true, true, false);
        // Every layout's binding is placed under the app package, whatever package the layout
        // belongs to.
        new BaseDataBinder(new LayoutInfoInput(input), (layoutPackage, layout) -> appPackage).generateAll(writer);
    }
}
