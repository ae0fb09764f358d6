/*
 * Build helper, run by Maven at generate-sources: puts the AndroidX AARs on the class path.
 * Maven puts no AAR on a class path, so for each AAR in the given folder this unpacks its
 * classes.jar and libs/*.jar into the class output folder, and writes the library's R class
 * (package from its AndroidManifest.xml) from its R.txt. Every type and name gets one id, the
 * same in every library, of the form 0x7fTTNNNN with type numbers from 0x40 up, above the app's
 * own; an attr that the framework also declares takes the framework's id instead, so the app's
 * Material theme gives it a value, as AppCompat's theme would (editTextStyle, say). Styleable
 * arrays stay zero.
 *
 * Usage: java tools/AarClasses.java <aar folder> <classes folder> <generated sources folder>
 *   <android-all jar>
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class AarClasses {
  private static final Pattern PACKAGE = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");

  public static void main(String[] args) throws Exception {
    Path aars = Path.of(args[0]);
    Path classes = Path.of(args[1]);
    Path sources = Path.of(args[2]);
    Files.createDirectories(classes);
    // package -> R.txt lines of every library in it
    Map<String, List<String>> rLines = new TreeMap<>();
    // type -> names, over all libraries
    Map<String, TreeSet<String>> names = new TreeMap<>();
    List<Path> files = new ArrayList<>();
    if (Files.isDirectory(aars)) {
      try (var list = Files.list(aars)) {
        list.filter(p -> p.toString().endsWith(".aar")).sorted().forEach(files::add);
      }
    }
    for (Path aar : files) {
      try (ZipFile zip = new ZipFile(aar.toFile())) {
        String pkg = null;
        List<String> lines = List.of();
        for (ZipEntry e : zip.stream().toList()) {
          String name = e.getName();
          if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
            try (InputStream in = zip.getInputStream(e)) {
              unpack(in, classes);
            }
          } else if (name.equals("AndroidManifest.xml")) {
            Matcher m = PACKAGE.matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
            if (m.find()) pkg = m.group(1);
          } else if (name.equals("R.txt")) {
            lines = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8).lines().toList();
          }
        }
        if (pkg == null || lines.isEmpty()) continue;
        rLines.computeIfAbsent(pkg, k -> new ArrayList<>()).addAll(lines);
        for (String line : lines) {
          String[] parts = line.split("\\s+");
          if (parts.length >= 3 && parts[0].equals("int") && !parts[1].equals("styleable")) {
            names.computeIfAbsent(parts[1], k -> new TreeSet<>()).add(parts[2]);
          }
        }
      }
    }
    // One id per type and name, shared by every library.
    Map<String, Map<String, Integer>> ids = new TreeMap<>();
    int type = 0x40;
    for (var entry : names.entrySet()) {
      Map<String, Integer> byName = new TreeMap<>();
      int index = 0;
      for (String name : entry.getValue()) byName.put(name, 0x7f000000 | (type << 16) | index++);
      ids.put(entry.getKey(), byName);
      type++;
    }
    Map<String, Integer> attrs = ids.getOrDefault("attr", new TreeMap<>());
    try (URLClassLoader android = new URLClassLoader(new URL[] {Path.of(args[3]).toUri().toURL()}, null)) {
      for (Field attr : Class.forName("android.R$attr", false, android).getFields()) attrs.replace(attr.getName(), attr.getInt(null));
    }
    for (var entry : rLines.entrySet()) writeR(sources, entry.getKey(), entry.getValue(), ids);
  }

  private static void unpack(InputStream jar, Path out) throws IOException {
    try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(jar.readAllBytes()))) {
      for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
        // META-INF keeps the *.kotlin_module files that Kotlin needs to find top-level functions.
        if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
        Path target = out.resolve(e.getName()).normalize();
        if (!target.startsWith(out)) continue;
        Files.createDirectories(target.getParent());
        Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  private static void writeR(Path sources, String pkg, List<String> lines, Map<String, Map<String, Integer>> ids)
      throws IOException {
    // type -> declarations, each once
    Map<String, TreeMap<String, String>> byType = new TreeMap<>();
    for (String line : lines) {
      String[] parts = line.trim().split("\\s+", 4);
      if (parts.length < 3) continue;
      String kind = parts[0];
      String type = parts[1];
      String name = parts[2];
      String decl;
      if (kind.equals("int[]")) {
        int count = line.contains("{") ? line.substring(line.indexOf('{') + 1, line.indexOf('}')).split(",").length : 0;
        if (line.matches(".*\\{\\s*}.*")) count = 0;
        StringBuilder zeros = new StringBuilder();
        for (int i = 0; i < count; i++) zeros.append(i == 0 ? "0" : ", 0");
        decl = "public static final int[] " + name + " = { " + zeros + " };";
      } else if (type.equals("styleable")) {
        decl = "public static final int " + name + " = " + parts[3].trim() + ";";
      } else {
        decl = "public static final int " + name + " = 0x" + Integer.toHexString(ids.get(type).get(name)) + ";";
      }
      byType.computeIfAbsent(type, k -> new TreeMap<>()).put(name, decl);
    }
    StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
    for (var entry : byType.entrySet()) {
      src.append("  public static final class ").append(entry.getKey()).append(" {\n");
      for (String decl : entry.getValue().values()) src.append("    ").append(decl).append('\n');
      src.append("  }\n");
    }
    src.append("}\n");
    Path file = sources.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(file.getParent());
    Files.writeString(file, src);
  }
}
