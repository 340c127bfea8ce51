package nz.co.synenex.fomo.nelsonmarlb.pdf;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds the one PdfLibrary the app renders PDF assets with.
 */
@Singleton
public class PdfManager {

    private final PdfLibrary _pdfLibrary;

    @Inject
    public PdfManager() {
        // The singleton holds this one library, so every caller shares its open documents.
        _pdfLibrary = new MuPdfLibrary();
    }

    public PdfLibrary getPdfLibrary() {
        return _pdfLibrary;
    }
}
