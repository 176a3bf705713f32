package com.brametra.diabruxo.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Objects;
import java.util.zip.DeflaterInputStream;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;

/**
 * Utilitary class to assist with PDFBox's PDDocuments handling.
 */
public final class PDDocumentUtils {

  /**
   * Flattens the given Document's form. Flattening means that, once the form's contents are defined, they cannot be
   * modified.
   *
   * @param document The document to operate over
   * @throws IOException If an I/O error occurs
   */
  public static void flattenDocumentForms(PDDocument document) throws IOException {
    // Once flattened, field values become page content and can no longer be set through the field
    // setters below.
    document.getDocumentCatalog().getAcroForm().flatten();
  }

  /**
   * Appends the source to the destination.
   *
   * @param source The document whose contents will be added to the other
   * @param destination The document to append the source's contents to
   * @throws IOException I/O error
   */
  public static void appendDocument(PDDocument source, PDDocument destination) throws IOException {
    PDFMergerUtility merger = new PDFMergerUtility();
    // PDFMergerUtility takes the destination first, so the source's pages are added after the
    // destination's pages.
    merger.appendDocument(destination, source);
  }

  /**
   * Sets the text to a given document text field.
   *
   * @param doc The document
   * @param name The text field name
   * @param value The text to assign the given field
   * @throws IOException If no field with the given name is found
   */
  public static void setTextField(PDDocument doc, String name, String value) throws IOException {
    PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
    // getField gives null for an unknown name, which is reported as an IOException.
    PDField field = form.getField(name);
    if (field != null)
      field.setValue(value);
    else
      throw new IOException(String.format("Document field %s not found!", name));
  }

  /**
   * Sets the selection of the given checkbox form field.
   *
   * @param doc The document
   * @param name The field to set the selection of
   * @param checked The selected state
   * @throws IOException If no field with the given name is found
   */
  public static void setCheckboxField(PDDocument doc, String name, boolean checked) throws IOException {
    PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
    // The named field must be a checkbox; any other field type fails this cast.
    PDCheckBox checkBox = (PDCheckBox) form.getField(name);
    if (checkBox != null) {
      if (checked)
        checkBox.check();
      else
        checkBox.unCheck();
    } else
      throw new IOException(String.format("Document checkbox %s not found!", name));
  }

  /**
   * Sets an image in the given document's image form field.
   *
   * @param doc The document
   * @param name The field's name
   * @param pdImage The image to set
   * @throws IOException If no field with the given name is found
   */
  public static void setImageField(PDDocument doc, String name, PDImageXObject pdImage) throws IOException {
    PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
    PDPushButton button = (PDPushButton) form.getField(name);
    if (button != null) {
      // Taken from the field dictionary's /Rect, in page coordinates.
      PDRectangle buttonRectangle = getFieldArea(button); // button area shape
      // Calculate scale and position to fit image into button area
      float scale = Math.min(buttonRectangle.getWidth() / pdImage.getWidth(),
          buttonRectangle.getHeight() / pdImage.getHeight());
      // The image is anchored at the lower-left corner, not centred. For example, 200x100 into a
      // 100x100 button scales by 0.5 and is drawn at 100x50.
      float x = buttonRectangle.getLowerLeftX();
      float y = buttonRectangle.getLowerLeftY();
      float width = pdImage.getWidth() * scale;
      float height = pdImage.getHeight() * scale;
      // Always draws on the first page, whatever page holds the button.
      PDPage page = doc.getPage(0);
      // APPEND draws over the existing content. The false argument leaves the added stream
      // uncompressed.
      try (PDPageContentStream contentStream = new PDPageContentStream(doc, page,
          PDPageContentStream.AppendMode.APPEND, false)) {
        contentStream.drawImage(pdImage, x, y, width, height);
      }
    } else
      throw new IOException(String.format("Document image field %s not found!", name));
  }

  /**
   * Creates a PDImageXObject from a BufferedImage, which can then be used to add as image objects.
   *
   * @param doc The document
   * @param imageName The name to give to the image object
   * @param image The BufferedImage
   * @return The converted image object
   * @throws IOException If an I/O error occurs
   */
  public static PDImageXObject createImageObject(PDDocument doc, String imageName, BufferedImage image)
      throws IOException {
    Objects.requireNonNull(image);
    try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
      // PNG keeps the image lossless, including alpha. createFromByteArray detects the format from
      // the bytes.
      ImageIO.write(image, "png", os);
      PDImageXObject pdImage = PDImageXObject.createFromByteArray(doc, os.toByteArray(), imageName);
      // Asks viewers to smooth the image when it is scaled.
      pdImage.setInterpolate(true);
      return pdImage;
    }
  }

  /**
   * Reads a field's area (rectangle).
   *
   * @param field The field
   * @return The field's area represented by a PDRectangle
   */
  public static PDRectangle getFieldArea(PDField field) {
    COSDictionary fieldDict = field.getCOSObject();
    // The field dictionary itself must carry a /Rect array of lower-left x, y and upper-right x,
    // y.
    COSArray fieldAreaArray = (COSArray) fieldDict.getDictionaryObject(COSName.RECT);
    return new PDRectangle(fieldAreaArray);
  }

  public static void embedData(PDDocument doc, String key, byte[] data) throws IOException {
    // The bytes are deflated with the same default zlib format InflaterInputStream expects in
    // extractData, then Base64-encoded because document information values are strings. Writing to
    // an existing key replaces its value.
    try (
        InputStream is = new DeflaterInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream os = new ByteArrayOutputStream()
    ) {
      byte[] buffer = new byte[1024];
      int len;
      // read returns -1 at end of stream, which ends the loop.
      while ((len = is.read(buffer)) > 0)
        os.write(buffer, 0, len);
      doc.getDocumentInformation().setCustomMetadataValue(key, Base64.getEncoder().encodeToString(os.toByteArray()));
    }
  }

  public static byte[] extractData(PDDocument doc, String key) throws IOException {
    String encodedData = doc.getDocumentInformation().getCustomMetadataValue(key);
    if (encodedData == null)
      throw new IOException(String.format("No data embedded with the key '%s'", key));
    // Malformed Base64 throws IllegalArgumentException, not IOException.
    byte[] compressed = Base64.getDecoder().decode(encodedData);
    try (
        InputStream is = new InflaterInputStream(new ByteArrayInputStream(compressed));
        ByteArrayOutputStream os = new ByteArrayOutputStream()
    ) {
      byte[] buffer = new byte[1024];
      int len;
      while ((len = is.read(buffer)) > 0)
        os.write(buffer, 0, len);
      return os.toByteArray();
    }
  }

  public static boolean hasEmbeddedData(PDDocument doc, String key) {
    // Only the key's presence is checked; the content is not decoded.
    return doc.getDocumentInformation().getCustomMetadataValue(key) != null;
  }

  public static boolean isTextSupported(PDFont font, String text) {
    try {
      // The encoded bytes are discarded; only whether encoding throws matters.
      font.encode(text);
      return true;
    } catch (IllegalArgumentException | IOException e) {
      return false;
    }
  }

  public static boolean isTextSupportedByForms(String text) {
    // Standard Helvetica uses WinAnsi encoding, so many non-Latin characters are rejected.
    return isTextSupported(PDType1Font.HELVETICA, text);
  }

}
