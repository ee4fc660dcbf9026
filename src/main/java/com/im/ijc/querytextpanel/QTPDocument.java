/*
 * Styled text model that shows a query expression's validation result above the expression's text.
 * All documents share one set of static styles, built once. fillExpression and fillNoQuery each
 * clear the document first and then append styled runs at the end through addText, so each call
 * replaces what was shown. An expression with errors gets one line per error message, and a valid
 * expression that is not all data gets an OK line. A valid all-data expression shows only its
 * text.
 */
package com.im.ijc.querytextpanel;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.TermErrors;

import java.awt.Color;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;

@SuppressWarnings("serial")
class QTPDocument extends DefaultStyledDocument {
    private static final Logger LOG = Logger.getLogger(QTPDocument.class.getName());

    /**
     * A single context shared by every instance, so the styles below are built once per class
     * rather than per document.
     */
    private static final StyleContext STYLE_CONTEXT = new StyleContext();

    private static final Style STYLE_EXPRESSION; 

    private static final Style STYLE_ERROR_ICON;
    
    private static final Style STYLE_ERROR_LABEL;

    private static final Style STYLE_ERROR_TEXT;

    private static final Style STYLE_OK_ICON;

    private static final Style STYLE_OK_LABEL;

    static {
        // Each style derives from the default style, so any attribute it does not set falls back
        // to the default.
        Style defaultStyle = STYLE_CONTEXT.getStyle(StyleContext.DEFAULT_STYLE);

        STYLE_EXPRESSION = STYLE_CONTEXT.addStyle("expressionStyle", defaultStyle);
        StyleConstants.setBold(STYLE_EXPRESSION, true);

        STYLE_ERROR_ICON = STYLE_CONTEXT.addStyle("errorIconStyle", defaultStyle);
        ImageIcon icon = new ImageIcon(ImageUtilities.loadImage("com/im/ijc/querytextpanel/resources/expressionError.gif"));
        StyleConstants.setIcon(STYLE_ERROR_ICON, icon);

        STYLE_OK_ICON = STYLE_CONTEXT.addStyle("okIconStyle", defaultStyle);
        icon = new ImageIcon(ImageUtilities.loadImage("com/im/ijc/querytextpanel/resources/expressionOK.gif"));
        StyleConstants.setIcon(STYLE_OK_ICON, icon);

        STYLE_ERROR_LABEL = STYLE_CONTEXT.addStyle("errorLabelStyle", defaultStyle);
        StyleConstants.setForeground(STYLE_ERROR_LABEL, Color.RED);
        StyleConstants.setBold(STYLE_ERROR_LABEL, true);

        STYLE_ERROR_TEXT = STYLE_CONTEXT.addStyle("errorTextStyle", defaultStyle);
        StyleConstants.setForeground(STYLE_ERROR_TEXT, Color.BLACK);

        STYLE_OK_LABEL = STYLE_CONTEXT.addStyle("okLabelStyle", defaultStyle);
        StyleConstants.setForeground(STYLE_OK_LABEL, Color.BLACK);
    }

    /**
     * Always appends at the current end. A BadLocationException is logged at INFO and the text is
     * dropped rather than rethrown.
     */
    private void addText(String text, Style style) {
        try {
            insertString(getLength(), text, style);
        } catch (BadLocationException exc) {
            LOG.log(Level.INFO, null, exc);
        }
    }

    private void clear() {
        try {
            // Removes the whole range from 0 to the current length. On an empty document that is a
            // zero-length removal.
            remove(0, getLength());
        } catch (BadLocationException exc) {
            LOG.log(Level.INFO, null, exc);
        }
    }

    /**
     * Shows the validation result of the expression followed by its text.
     *
     * @param expr expression to show
     * @param dataTreeForValidation data tree the expression is validated against
     */
    public void fillExpression(DFTermExpression expr, DFDataTree dataTreeForValidation) {
        // Clearing first makes each call replace the earlier contents rather than add to them.
        clear();

        // Show errors
        TermErrors errors = expr.validate(dataTreeForValidation);
        if (errors.hasErrors()) {
            // For example, two wrong terms with two and one messages give three error lines,
            // followed by one blank line.
            for (DFTerm term : errors.getWrongTerms()) {
                for (String msg : errors.getErrorsFor(term)) {
                    addText("  ", STYLE_EXPRESSION);
                    // The letter is only a carrier for the icon attribute, so the pane draws the
                    // error icon in its place.
                    addText("x", STYLE_ERROR_ICON);
                    addText(" ", STYLE_ERROR_LABEL);
                    addText(NbBundle.getMessage(QTPDocument.class,
                                                "MSG_ErrorLabel"),
                            STYLE_ERROR_LABEL);
                    addText(" ", STYLE_ERROR_LABEL);
                    addText(msg, STYLE_ERROR_TEXT);
                    addText("\n", STYLE_EXPRESSION);
                }
            }
            // Separates the error block from the expression text below it.
            addText("\n", STYLE_EXPRESSION);
        } else if (!expr.isAllData()) {
            // Show OK
            addText("  ", STYLE_EXPRESSION);
            addText("x", STYLE_OK_ICON);
            addText(" ", STYLE_OK_LABEL);
            addText(NbBundle.getMessage(QTPDocument.class,
                                        "MSG_OKLabel"), STYLE_OK_LABEL);
            addText("\n\n", STYLE_EXPRESSION);
        }
        // Add expression
        addText(expr.toString(), STYLE_EXPRESSION);
    }

    public void fillNoQuery() {
        clear();

        // A null style inserts the message with no extra attributes.
        addText(NbBundle.getMessage(QTPDocument.class, "MSG_NoQuery"), null);
    }
}
