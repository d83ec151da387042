import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build step (JDK only) that keeps the resource ids of the hand-kept R.java. Debian's aapt (v1)
 * always puts an empty attr type first (0x7f01), so:
 *   java tools/ResIds.java public R.java resDir out/values/public.xml
 *     pins every resource defined under resDir at its R.java id with the type number one higher;
 *   java tools/ResIds.java renumber app.apk
 *     after aapt has packaged, moves the empty attr type last and every other type one down, in
 *     resources.arsc and in the references of the compiled XML files (manifest, res/xml).
 */
public class ResIds {

    public static void main(String[] a) throws Exception {
        if (a[0].equals("public")) writePublic(new File(a[1]), new File(a[2]), new File(a[3]));
        else renumber(new File(a[1]));
    }

    static void writePublic(File rJava, File res, File out) throws Exception {
        TreeSet<String> defined = new TreeSet<>();
        for (File dir : res.listFiles()) {
            String type = dir.getName().split("-")[0];
            for (File f : dir.listFiles()) {
                if (!type.equals("values")) defined.add(type + "/" + f.getName().replaceFirst("\\..*", ""));
                else {
                    Matcher m = Pattern.compile("<(\\w+) name=\"(\\w+)\"").matcher(Files.readString(f.toPath()));
                    while (m.find()) defined.add(m.group(1) + "/" + m.group(2));
                }
            }
        }
        StringBuilder sb = new StringBuilder("<resources>\n");
        String type = null;
        for (String line : Files.readAllLines(rJava.toPath())) {
            Matcher c = Pattern.compile("class (\\w+)").matcher(line);
            Matcher v = Pattern.compile("int (\\w+) = 0x7f(\\w\\w)(\\w{4});").matcher(line);
            if (c.find()) type = c.group(1);
            else if (v.find() && defined.contains(type + "/" + v.group(1)))
                sb.append(String.format("<public type=\"%s\" name=\"%s\" id=\"0x7f%02x%s\"/>\n",
                    type, v.group(1), Integer.parseInt(v.group(2), 16) + 1, v.group(3)));
        }
        out.getParentFile().mkdirs();
        Files.writeString(out.toPath(), sb.append("</resources>\n").toString());
    }

    static int types;   // number of types in the package, attr included

    static void renumber(File apk) throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (ZipFile z = new ZipFile(apk)) {
            for (ZipEntry e : java.util.Collections.list(z.entries()))
                files.put(e.getName(), z.getInputStream(e).readAllBytes());
        }
        table(le(files.get("resources.arsc")));
        for (Map.Entry<String, byte[]> e : files.entrySet())
            if (e.getKey().equals("AndroidManifest.xml") || e.getKey().startsWith("res/xml/")) xml(le(e.getValue()));
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(apk.toPath()))) {
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                ZipEntry ze = new ZipEntry(e.getKey());
                if (!e.getKey().endsWith(".xml")) {   // aapt stores all but XML uncompressed
                    CRC32 crc = new CRC32();
                    crc.update(e.getValue());
                    ze.setMethod(ZipEntry.STORED);
                    ze.setSize(e.getValue().length);
                    ze.setCrc(crc.getValue());
                }
                out.putNextEntry(ze);
                out.write(e.getValue());
                out.closeEntry();
            }
        }
    }

    static ByteBuffer le(byte[] b) { return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN); }

    static int shift(int type) { return type == 1 ? types : type - 1; }

    static void table(ByteBuffer b) {
        for (int off = b.getShort(2); off < b.capacity(); off += b.getInt(off + 4)) {
            if (b.getShort(off) != 0x0200) continue;                   // the package chunk
            int typeStrings = off + b.getInt(off + 268);
            if (!"attr".equals(firstString(b, typeStrings))) throw new IllegalStateException("no attr type first");
            types = b.getInt(typeStrings + 8);
            // the type-name pool: its offsets turn one place, so "attr" is last
            int offsets = typeStrings + b.getShort(typeStrings + 2);
            int first = b.getInt(offsets);
            for (int i = 0; i < types - 1; i++) b.putInt(offsets + 4 * i, b.getInt(offsets + 4 * i + 4));
            b.putInt(offsets + 4 * (types - 1), first);
            for (int p = off + b.getShort(off + 2); p < off + b.getInt(off + 4); p += b.getInt(p + 4)) {
                int t = b.getShort(p);
                if (t == 0x0201 || t == 0x0202) b.put(p + 8, (byte) shift(b.get(p + 8)));
            }
        }
    }

    static String firstString(ByteBuffer b, int pool) {
        int s = pool + b.getInt(pool + 20) + b.getInt(pool + b.getShort(pool + 2));
        if ((b.getInt(pool + 16) & 0x100) != 0) return new String(b.array(), s + 2, b.get(s + 1), java.nio.charset.StandardCharsets.UTF_8);
        char[] c = new char[b.getShort(s)];
        for (int i = 0; i < c.length; i++) c[i] = b.getChar(s + 2 + 2 * i);
        return new String(c);
    }

    /** Shifts the type of every reference to this package in a compiled XML file's attributes. */
    static void xml(ByteBuffer b) {
        for (int p = b.getShort(2); p < b.capacity(); p += b.getInt(p + 4)) {
            if (b.getShort(p) != 0x0102) continue;                      // start element
            int ext = p + b.getShort(p + 2);
            int at = ext + b.getShort(ext + 8), size = b.getShort(ext + 10), count = b.getShort(ext + 12);
            for (int i = 0; i < count; i++) {
                int v = at + i * size + 12, data = b.getInt(v + 4);
                if ((b.get(v + 3) == 1 || b.get(v + 3) == 2) && data >>> 24 == 0x7f)
                    b.putInt(v + 4, (data & 0xff00ffff) | shift((data >> 16) & 0xff) << 16);
            }
        }
    }
}
