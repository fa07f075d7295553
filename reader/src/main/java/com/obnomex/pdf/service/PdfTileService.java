package com.obnomex.pdf.service;

/**
 * The PDF service that renders page tiles ("tile" connector, PdfServiceConnector). Its own class,
 * so that it runs as its own service (and its socket ids, named after the class, do not clash with
 * the thumb service's); the rendering is PdfService's.
 */
public class PdfTileService extends PdfService {
}
