package com.obnomex.pdf.service;

/**
 * The PDF service that renders page thumbs ("thumb" connector, PdfServiceConnector). Its own
 * class, so that it runs as its own service (and its socket ids, named after the class, do not
 * clash with the tile service's); the rendering is PdfService's.
 */
public class PdfThumbService extends PdfService {
}
