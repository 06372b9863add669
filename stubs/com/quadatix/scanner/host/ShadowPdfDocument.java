/*
 * Stand-in for a host part: under Robolectric, android.graphics.pdf.PdfDocument throws ("document is
 * closed!"). This shadow, installed for every Robolectric run of the app (robolectric.properties),
 * gives pages whose canvas takes the drawing, and writes a minimal valid PDF with one blank page a
 * finished page, at its size. See README.
 */
package com.quadatix.scanner.host;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        // The page gets a plain Canvas that feeds no output, so anything drawn never reaches the
        // PDF that writeTo produces, unlike Android, whose pages keep their drawn content.
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas()),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pages.add(page.getInfo());
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(3 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        for (int i = 0; i < pages.size(); i++) {
            PdfDocument.PageInfo info = pages.get(i);
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + info.getPageWidth() + " "
                    + info.getPageHeight() + "] /Contents " + (4 + 2 * i) + " 0 R >>");
            objects.add("<< /Length 0 >>\nstream\n\nendstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1)
                .append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * The body is empty here, unlike Android, where close releases the document and later calls
     * throw.
     */
    @Implementation
    protected void close() {
    }
}
