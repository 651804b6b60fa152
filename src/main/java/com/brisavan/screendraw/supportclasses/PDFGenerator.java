package com.brisavan.screendraw.supportclasses;

import android.os.Environment;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Puts the screenshot at Memory.filePath on an A4 page, scaled to (Memory.PDF_SIZE + 1) * 10 % of
 * the page, and writes it into "Screen Draw PDF/" on external storage.
 */
public class PDFGenerator {

    public static final String PDF_FOLDER = "Screen Draw PDF";

    /**
     * Returns the path of the written PDF.
     */
    public String imageToPdf() throws IOException, DocumentException {
        File folder = new File(Environment.getExternalStorageDirectory(), PDF_FOLDER);
        folder.mkdirs();
        String name = new File(Memory.filePath).getName().replaceAll("\\.png$", "") + ".pdf";
        File file = new File(folder, name);

        Document document = new Document(PageSize.A4, 0, 0, 0, 0);
        FileOutputStream output = new FileOutputStream(file);
        try {
            PdfWriter.getInstance(document, output);
            document.open();
            Image image = Image.getInstance(Memory.filePath);
            float scale = (Memory.PDF_SIZE + 1) / 10f;
            image.scaleToFit(PageSize.A4.getWidth() * scale, PageSize.A4.getHeight() * scale);
            image.setAlignment(Image.ALIGN_CENTER);
            document.add(image);
            document.close();
        } finally {
            output.close();
        }
        return file.getAbsolutePath();
    }
}
