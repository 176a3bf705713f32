/*
 * Text field that refuses any edit rejected by PDDocumentUtils.isTextSupportedByForms, leaving the
 * field unchanged. The check sees only the text inserted by each change, not the whole resulting
 * content.
 */
package com.brametra.diabruxo.util.control;

import com.brametra.diabruxo.util.PDDocumentUtils;

import java.util.function.UnaryOperator;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

public class PDFFormsCompatibleTextField extends TextField {


    /**
     * This filter holds no state, so one instance is shared by all fields. Each field wraps it in
     * its own TextFormatter.
     */
    private static final UnaryOperator<TextFormatter.Change> pdfFormValidationFormatter = change -> PDDocumentUtils.isTextSupportedByForms(change.getText()) ?
            change : null;

    public PDFFormsCompatibleTextField() {
        setTextFormatter(new TextFormatter<>(pdfFormValidationFormatter));
    }

}
