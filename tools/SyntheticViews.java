/*
 * Parses each .xml file in a layout directory and maps every element id written as @+id/ or @id/
 * to a fully qualified class name, which typeOf resolves. From that one map it builds two Kotlin
 * texts per layout, each opened by header, and write saves them as <layout>.kt and
 * <layout>_view.kt.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Build step (generate-sources): writes the view accessors that the sources import as
 * kotlinx.android.synthetic.main.<layout>.* and .view.*, as the retired Kotlin Android Extensions
 * plugin did. For each layout, each @+id/ becomes an extension property on Activity and on
 * androidx Fragment (through its view), and one on View in the ".view" package; its type is the
 * XML tag's class.
 * Usage: java tools/SyntheticViews.java <res/layout> <output dir> <app package>
 */
public class SyntheticViews {
    public static void main(String[] args) throws Exception {
        File[] layouts = new File(args[0]).listFiles((dir, name) -> name.endsWith(".xml"));
        // listFiles returns null when the path is not a readable directory, and then nothing is
        // written.
        if (layouts == null) return;
        for (File layout : layouts) {
            String name = layout.getName().replace(".xml", "");
            // Insertion order keeps the generated properties in document order.
            Map<String, String> views = new LinkedHashMap<>();
            // The "*" wildcard returns all elements in document order, including the root.
            NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(layout)
                    .getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                Element element = (Element) all.item(i);
                String id = element.getAttribute("android:id");
                // getAttribute returns an empty string when the attribute is absent, so elements
                // without an id fail both prefix tests.
                if (id.startsWith("@+id/") || id.startsWith("@id/")) {
                    // The name is the text after the first slash, so "@+id/title" gives "title";
                    // putIfAbsent keeps the first element's type when an id repeats.
                    views.putIfAbsent(id.substring(id.indexOf('/') + 1), typeOf(element));
                }
            }
            StringBuilder main = header("kotlinx.android.synthetic.main." + name, args[2]);
            StringBuilder view = header("kotlinx.android.synthetic.main." + name + ".view", args[2]);
            for (Map.Entry<String, String> entry : views.entrySet()) {
                // The !! makes each accessor throw when the id is not in the current hierarchy.
                String find = "findViewById<" + entry.getValue() + ">(R.id." + entry.getKey() + ")!!";
                String property = "." + entry.getKey() + ": " + entry.getValue() + " get() = ";
                main.append("val android.app.Activity").append(property).append(find).append('\n');
                // view!! throws when the fragment currently has no view.
                main.append("val androidx.fragment.app.Fragment").append(property).append("view!!.")
                        .append(find).append('\n');
                view.append("val android.view.View").append(property).append(find).append('\n');
            }
            write(new File(args[1], name + ".kt"), main);
            write(new File(args[1], name + "_view.kt"), view);
        }
    }

    private static String typeOf(Element element) {
        String tag = element.getTagName();
        // A generic view tag takes its type from the class attribute.
        if (tag.equals("view")) tag = element.getAttribute("class");
        // Dotted names are already qualified and are returned unchanged.
        if (tag.contains(".")) return tag;
        switch (tag) {
            case "include": case "fragment":
                return "android.view.View";
            case "View": case "ViewGroup": case "ViewStub": case "SurfaceView": case "TextureView":
                return "android.view." + tag;
            case "WebView":
                return "android.webkit.WebView";
            default:
                // Any other short tag maps to android.widget, so "TextView" gives
                // android.widget.TextView.
                return "android.widget." + tag;
        }
    }

    private static StringBuilder header(String packageName, String appPackage) {
        // Importing the app's R lets R.id resolve in the generated package.
        return new StringBuilder("@file:Suppress(\"unused\")\npackage ").append(packageName)
                .append("\n\nimport ").append(appPackage).append(".R\n\n");
    }

    private static void write(File file, StringBuilder text) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }
}
