/*
 * Part of the stand-in for the app's file server (see FileServer.java): reading multipart bodies,
 * resizing images for thumbnails and slides, and turning a text document into a PDF whose bytes
 * are written here by hand (no PDF library).
 */
package fileserver;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

/**
 * Turns raw upload bodies and stored files into the bytes a file server sends back, through static
 * calls that share no state. An uploaded body is split into named parts by taking the boundary
 * from the content type and the line-break style from the bytes just after the first delimiter. A
 * stored image is decoded with ImageIO and comes back either as the file's own bytes or as a
 * downscaled JPEG on a white background, with the new type reported through typeOut. A document
 * goes through text and then pdf, which numbers its objects so the cross-reference offsets match
 * the bytes written before them.
 */
final class Media {
    private Media() {
    }

    /** One part of a multipart body. */
    static final class Part {
        String name;
        String filename;
        byte[] data;
    }

    /**
     * Splits a multipart body. Line breaks may be CRLF or a bare LF (the app's offline-sync
     * uploader writes LF); the style found after the first boundary is used for the whole body.
     */
    static List<Part> multipart(byte[] body, String contentType) {
        List<Part> parts = new ArrayList<Part>();
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                boundary = p.substring(9).trim();
                if (boundary.length() > 1 && boundary.startsWith("\"") && boundary.endsWith("\""))
                    boundary = boundary.substring(1, boundary.length() - 1);
            }
        }
        if (boundary == null)
            return parts;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        if (pos < 0)
            return parts;
        int after = pos + delim.length;
        byte[] eol = after < body.length && body[after] == '\r' ? new byte[]{'\r', '\n'} : new byte[]{'\n'};
        byte[] next = concat(eol, delim);
        byte[] blank = concat(eol, eol);
        while (true) {
            after = pos + delim.length;
            if (after + 1 < body.length && body[after] == '-' && body[after + 1] == '-')
                break;
            int headStart = after + eol.length;
            int headEnd = indexOf(body, blank, headStart);
            if (headEnd < 0)
                break;
            int dataStart = headEnd + blank.length;
            int end = indexOf(body, next, dataStart);
            if (end < 0) {
                // no closing delimiter in the same line style: take the rest, minus a trailing break
                end = body.length;
                while (end > dataStart && (body[end - 1] == '\n' || body[end - 1] == '\r'))
                    end--;
            }
            Part part = new Part();
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            for (String line : head.split("\r?\n")) {
                if (!line.toLowerCase().startsWith("content-disposition:"))
                    continue;
                part.name = attribute(line, "name");
                part.filename = attribute(line, "filename");
            }
            part.data = new byte[end - dataStart];
            System.arraycopy(body, dataStart, part.data, 0, part.data.length);
            parts.add(part);
            if (end >= body.length)
                break;
            pos = end + eol.length;
        }
        return parts;
    }

    private static String attribute(String header, String key) {
        for (String p : header.split(";")) {
            p = p.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String v = p.substring(eq + 1).trim();
                if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\""))
                    v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++)
                if (hay[i + j] != needle[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * An image of the file fitted into width x height: the file's own bytes when it already fits
     * and is small, else a resized JPEG. Null when the file is not an image the JDK can read.
     */
    static byte[] fitted(File f, int width, int height, String[] typeOut) throws IOException {
        BufferedImage img;
        try {
            img = ImageIO.read(f);
        } catch (IOException e) {
            return null;
        }
        if (img == null)
            return null;
        width = width > 0 ? width : img.getWidth();
        height = height > 0 ? height : img.getHeight();
        double scale = Math.min(1.0, Math.min(width / (double) img.getWidth(), height / (double) img.getHeight()));
        if (scale >= 1.0 && f.length() <= 512 * 1024) {
            typeOut[0] = null;
            return Files.readAllBytes(f.toPath());
        }
        int w = Math.max(1, (int) Math.round(img.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(img.getHeight() * scale));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bytes);
        typeOut[0] = "image/jpeg";
        return bytes.toByteArray();
    }

    /**
     * The text of a document for conversion: plain text files as they are, .docx and .odt from
     * their XML (paragraphs become lines). Null when the file holds no readable text.
     */
    static String text(File f) throws IOException {
        String name = f.getName().toLowerCase();
        if (name.endsWith(".docx"))
            return zipXmlText(f, "word/document.xml", "</w:p>");
        if (name.endsWith(".odt"))
            return zipXmlText(f, "content.xml", "</text:p>|</text:h>");
        byte[] b = Files.readAllBytes(f.toPath());
        for (int i = 0; i < Math.min(b.length, 8192); i++)
            if (b[i] == 0)
                return null;
        return new String(b, StandardCharsets.UTF_8);
    }

    private static String zipXmlText(File f, String entry, String paragraphEnd) throws IOException {
        ZipFile zip;
        try {
            zip = new ZipFile(f);
        } catch (IOException e) {
            return null;
        }
        try {
            ZipEntry e = zip.getEntry(entry);
            if (e == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            java.io.InputStream in = zip.getInputStream(e);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            in.close();
            String xml = new String(out.toByteArray(), StandardCharsets.UTF_8);
            xml = xml.replaceAll(paragraphEnd, "\n").replaceAll("<w:tab/>|<text:tab/>", "\t").replaceAll("<[^>]*>", "");
            return xml.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
        } finally {
            zip.close();
        }
    }

    /**
     * A minimal PDF (Courier 10 pt on Letter pages, 90 characters by 60 lines a page) showing the
     * text; the bytes of every object, the cross-reference table and the trailer are written here.
     */
    static byte[] pdf(String text) {
        List<String> lines = new ArrayList<String>();
        for (String line : text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1)) {
            line = line.replace("\t", "    ");
            while (line.length() > 90) {
                lines.add(line.substring(0, 90));
                line = line.substring(90);
            }
            lines.add(line);
        }
        List<List<String>> pages = new ArrayList<List<String>>();
        for (int i = 0; i < lines.size(); i += 60)
            pages.add(lines.subList(i, Math.min(lines.size(), i + 60)));
        if (pages.isEmpty())
            pages.add(new ArrayList<String>());

        List<byte[]> objects = new ArrayList<byte[]>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++)
            kids.append(4 + 2 * i).append(" 0 R ");
        objects.add(latin("<< /Type /Catalog /Pages 2 0 R >>"));
        objects.add(latin("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages.size() + " >>"));
        objects.add(latin("<< /Type /Font /Subtype /Type1 /BaseFont /Courier /Encoding /WinAnsiEncoding >>"));
        for (int i = 0; i < pages.size(); i++) {
            objects.add(latin("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>"));
            StringBuilder s = new StringBuilder("BT /F1 10 Tf 12 TL 36 750 Td\n");
            for (String line : pages.get(i)) {
                s.append('(');
                for (char c : line.toCharArray()) {
                    if (c == '(' || c == ')' || c == '\\')
                        s.append('\\');
                    s.append(c < 32 || c > 255 ? '?' : c);
                }
                s.append(") Tj T*\n");
            }
            s.append("ET");
            byte[] stream = latin(s.toString());
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            write(o, latin("<< /Length " + stream.length + " >>\nstream\n"));
            write(o, stream);
            write(o, latin("\nendstream"));
            objects.add(o.toByteArray());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, latin("%PDF-1.4\n"));
        long[] offsets = new long[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            offsets[i] = out.size();
            write(out, latin((i + 1) + " 0 obj\n"));
            write(out, objects.get(i));
            write(out, latin("\nendobj\n"));
        }
        long xref = out.size();
        StringBuilder t = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (long off : offsets)
            t.append(String.format("%010d 00000 n \n", off));
        t.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, latin(t.toString()));
        return out.toByteArray();
    }

    private static byte[] latin(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void write(ByteArrayOutputStream o, byte[] b) {
        o.write(b, 0, b.length);
    }
}
