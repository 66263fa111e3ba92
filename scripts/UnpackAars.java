// Usage: java scripts/UnpackAars.java <dir with *.aar> <dest classes dir>
// Maven resolves AARs but puts none on a class path and has no 'aar' unarchiver:
// this copies the classes inside each AAR's classes.jar (and libs/*.jar) into dest.
import java.io.*;
import java.nio.file.*;
import java.util.stream.*;
import java.util.zip.*;

public class UnpackAars {
    public static void main(String[] a) throws IOException {
        Path src = Path.of(a[0]), dest = Path.of(a[1]);
        Files.createDirectories(dest);
        if (!Files.isDirectory(src)) return;
        try (Stream<Path> s = Files.walk(src)) {
            for (Path aar : s.filter(p -> p.toString().endsWith(".aar")).sorted().toList()) {
                try (ZipFile z = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : z.stream().toList()) {
                        String n = e.getName();
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar")))
                            explode(z.getInputStream(e), dest);
                    }
                }
            }
        }
    }

    static void explode(InputStream jar, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest)) throw new IOException("bad entry " + e.getName());
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
