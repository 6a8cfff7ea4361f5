// Stand-in for the Android Gradle plugin's Jetifier: points the unpacked libraries' class files and
// XML files that use the old support library (android.support.*) at its AndroidX classes.
// usage: java -cp asm.jar:asm-commons.jar build/Jetify.java <dir>...
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * Rewrites, in place, every .class and .xml file under the directories given as arguments so that
 * names under android/support/ point at AndroidX. Class files go through an ASM ClassRemapper, and
 * XML files go through a regex replacement. Both use map below, and files without the old prefix
 * are never written.
 */
public class Jetify {
  // the support classes the served libraries use (annotations: by package, below)
  static final Map<String, String> TABLE = Map.ofEntries(
      Map.entry("v4/app/JobIntentService", "androidx/core/app/JobIntentService"),
      Map.entry("v4/net/ConnectivityManagerCompat", "androidx/core/net/ConnectivityManagerCompat"),
      Map.entry("v4/content/ContextCompat", "androidx/core/content/ContextCompat"),
      Map.entry("v4/content/res/ResourcesCompat", "androidx/core/content/res/ResourcesCompat"),
      Map.entry("v4/graphics/ColorUtils", "androidx/core/graphics/ColorUtils"),
      Map.entry("v4/graphics/drawable/DrawableCompat", "androidx/core/graphics/drawable/DrawableCompat"),
      Map.entry("v4/view/animation/PathInterpolatorCompat", "androidx/core/view/animation/PathInterpolatorCompat"),
      Map.entry("v4/util/SimpleArrayMap", "androidx/collection/SimpleArrayMap"),
      Map.entry("v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"),
      Map.entry("v7/widget/LinearLayoutManager", "androidx/recyclerview/widget/LinearLayoutManager"),
      Map.entry("v7/widget/GridLayoutManager", "androidx/recyclerview/widget/GridLayoutManager"),
      Map.entry("v7/widget/TintTypedArray", "androidx/appcompat/widget/TintTypedArray"),
      Map.entry("v7/widget/AppCompatEditText", "androidx/appcompat/widget/AppCompatEditText"),
      Map.entry("v7/widget/AppCompatAutoCompleteTextView", "androidx/appcompat/widget/AppCompatAutoCompleteTextView"),
      Map.entry("v7/widget/AppCompatMultiAutoCompleteTextView", "androidx/appcompat/widget/AppCompatMultiAutoCompleteTextView"),
      Map.entry("v7/widget/AppCompatCheckBox", "androidx/appcompat/widget/AppCompatCheckBox"),
      Map.entry("v7/widget/AppCompatRadioButton", "androidx/appcompat/widget/AppCompatRadioButton"));
  /**
   * Prefix of the old internal names. TABLE keys are relative to it: "v7/widget/RecyclerView"
   * stands for android/support/v7/widget/RecyclerView.
   */
  static final String OLD = "android/support/";
  /**
   * Matches a dotted class name in XML text, running greedily over word characters and dots after
   * the prefix.
   */
  static final Pattern XML_NAME = Pattern.compile("android\\.support\\.[\\w.]+");

  /**
   * Example: android/support/v7/widget/RecyclerView$LayoutParams gives outer
   * v7/widget/RecyclerView, and the table yields
   * androidx/recyclerview/widget/RecyclerView$LayoutParams. Under annotation/ the result is just
   * androidx/ plus the rest, so android/support/annotation/NonNull gives
   * androidx/annotation/NonNull. A name with no table entry comes back unchanged.
   */
  static String map(String name) { // internal name, nested classes included
    if (!name.startsWith(OLD)) return name;
    // The first '$' ends the outer class, so every nested level stays in the suffix that is
    // appended after lookup.
    int i = name.indexOf('$');
    String outer = name.substring(OLD.length(), i < 0 ? name.length() : i);
    String to = outer.startsWith("annotation/") ? "androidx/" + outer : TABLE.get(outer);
    // The suffix is empty for a top-level class and starts at '$' for a nested one.
    return to == null ? name : to + name.substring(OLD.length() + outer.length());
  }

  public static void main(String[] dirs) throws Exception {
    // ASM asks this remapper for every internal class name it meets while copying the class, so
    // one lookup function covers types, descriptors and signatures.
    Remapper remapper = new Remapper() {
      @Override public String map(String name) { return Jetify.map(name); }
    };
    for (String dir : dirs) {
      try (var files = Files.walk(Path.of(dir))) {
        // The cast turns the walk's stream into an Iterable so that a for-each loop can use it.
        // The try-with-resources closes the walk.
        for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
          String name = f.toString();
          if (!name.endsWith(".class") && !name.endsWith(".xml")) continue;
          byte[] in = Files.readAllBytes(f);
          // ISO-8859-1 maps every byte to one char, so any class file decodes without error. The
          // ASCII prefix can then be searched for as raw bytes.
          String text = new String(in, StandardCharsets.ISO_8859_1);
          if (name.endsWith(".class") && text.contains(OLD)) {
            // Flag 0 makes ASM recompute neither frames nor max stack sizes. They are copied
            // through as read, with their type names remapped.
            ClassWriter out = new ClassWriter(0);
            new ClassReader(in).accept(new ClassRemapper(out, remapper), 0);
            Files.write(f, out.toByteArray());
          } else if (name.endsWith(".xml") && text.contains("android.support.")) {
            // The text is decoded again as UTF-8 so that non-ASCII content survives the rewrite.
            // The prefix check above agrees because the prefix is ASCII.
            Matcher m = XML_NAME.matcher(new String(in, StandardCharsets.UTF_8));
            // Dots become slashes for map, then slashes become dots again. For example,
            // android.support.v7.widget.RecyclerView becomes
            // androidx.recyclerview.widget.RecyclerView. quoteReplacement keeps any '$' or '\' in
            // the result literal.
            String xml = m.replaceAll(r -> Matcher.quoteReplacement(map(r.group().replace('.', '/')).replace('/', '.')));
            Files.writeString(f, xml);
          }
        }
      }
    }
  }
}
