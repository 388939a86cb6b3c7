/*
 * Reads the whole file or stream into memory, names its format (taking the given name, or
 * recognizing it from the content with the file name as a hint) and builds that format's import
 * module over the bytes. nextDoc either replays a document already stored or asks the module for
 * the next record. It keeps a list of every record read and a cursor, recordCount, into that list.
 * skipRecord, seekVisitedRecord and getRecordCount all work through this cursor, so earlier
 * records can be returned again without being re-read.
 */
package beldetia.formats;

import beldetia.common.util.MProgressMonitor;
import beldetia.formats.recognizer.RecognitionSubsystem;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.io.MonitorableInputStream;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.marvin.io.formats.cml.MrvImportStax;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the records of a file or stream as documents. The format is recognized from the
 * content, the file name helping, unless it is given. The documents read are kept, so that
 * earlier records can be sought again.
 */
public class MolImporter extends MDocSource {

    private final String format;
    private final MonitorableInputStream input;
    private final MoleculeImporterIface importer;
    /**
     * Holds each record read, in order, with null for a record whose reading threw; recordCount
     * indexes into it, and the list only grows.
     */
    private final List<MDocument> docs = new ArrayList<MDocument>();
    private int recordCount = 0;
    private boolean endReached = false;

    public MolImporter(String fileName) throws IOException {
        this(Files.readAllBytes(Paths.get(fileName)), null, fileName);
    }

    public MolImporter(InputStream is) throws IOException {
        this(is.readAllBytes(), null, null);
    }

    public MolImporter(InputStream is, String format) throws IOException {
        this(is.readAllBytes(), format, null);
    }

    private MolImporter(byte[] data, String format, String fileName) throws IOException {
        // The stream constructors pass a null file name, so recognition then rests on the content
        // alone.
        this.format = (format != null) ? format : recognize(data, fileName);
        MFileFormat f = MFileFormat.getFormat(this.format);
        if (f == null) {
            throw new MolFormatException("Unknown format: " + this.format);
        }
        // The module reads through a MonitorableInputStream so that estimateNumRecords can compare
        // how far it has read with the total size.
        input = new MonitorableInputStream(new ByteArrayInputStream(data), data.length);
        importer = (MoleculeImporterIface) f.createImportModule(input);
    }

    private static String recognize(byte[] data, String fileName) throws IOException {
        // MolInputStream is used here only for the encoding that the content declares; ISO-8859-1
        // is the fallback because it maps each byte to one character, so any bytes can be decoded.
        Charset cs = new MolInputStream(new ByteArrayInputStream(data), null).getEncoding();
        BufferedReader r = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data),
                cs != null ? cs : StandardCharsets.ISO_8859_1));
        RecognitionSubsystem rs = new RecognitionSubsystem();
        String line = r.readLine();
        // A byte order mark decoded as U+FEFF is stripped from the first line only, so that
        // recognizers see the real first character.
        if (line != null && line.startsWith("\uFEFF")) {
            line = line.substring(1);
        }
        while (line != null) {
            // Reads one line ahead so processLine can be told whether this is the last line; a
            // false result stops recognition early.
            String next = r.readLine();
            if (!rs.processLine(line, next == null)) {
                break;
            }
            line = next;
        }
        return rs.getFormat(fileName);
    }

    /**
     * Gets the name of the format read.
     */
    public String getFormat() {
        return format;
    }

    @Override
    public MDocument nextDoc() throws IOException {
        if (recordCount < docs.size()) {
            MDocument doc = docs.get(recordCount++);
            if (doc == null) {
                // recordCount has already been advanced, so the message gives the 1-based number:
                // a failure stored at index 2 reports "Record 3".
                throw new MolFormatException("Record " + recordCount + " could not be read");
            }
            return doc;
        }
        if (endReached) {
            return null;
        }
        MDocument doc;
        try {
            if (importer instanceof MrvImportStax) {
                doc = ((MrvImportStax) importer).readDocument();
            } else {
                Molecule mol = importer.read();
                doc = (mol != null) ? new MDocument(mol) : null;
            }
        } catch (IOException | RuntimeException ex) {
            // a broken record is kept as null, so that the next call reads the following one
            docs.add(null);
            ++recordCount;
            throw ex;
        }
        // Once the module returns null, later calls return null without reading from it again.
        if (doc == null) {
            endReached = true;
            return null;
        }
        docs.add(doc);
        ++recordCount;
        return doc;
    }

    @Override
    public boolean skipRecord() throws IOException {
        if (recordCount < docs.size()) {
            ++recordCount;
            return true;
        }
        try {
            return nextDoc() != null;
        } catch (MolFormatException ex) {
            // nextDoc has already stored null for the broken record and moved past it, so it
            // counts as skipped; other IOExceptions still propagate.
            return true;
        }
    }

    @Override
    public boolean isRewindable() {
        return true;
    }

    @Override
    public void seekRecord(int recordIndex, MProgressMonitor progMon) throws EOFException, IOException {
        if (seekForward(recordIndex, progMon, 0, null) < recordIndex && endReached) {
            // recordIndex is 0-based, so the message shows recordIndex + 1.
            throw new EOFException("Record " + (recordIndex + 1) + " not found");
        }
    }

    @Override
    protected void seekVisitedRecord(int recordIndex) {
        recordCount = recordIndex;
    }

    @Override
    public boolean isEndReached() {
        return endReached;
    }

    @Override
    public int getRecordCount() {
        return recordCount;
    }

    @Override
    public int getRecordCountMax() {
        return docs.size();
    }

    /**
     * Estimates the number of records from the records read so far and the part of the
     * input that they took.
     */
    @Override
    public int estimateNumRecords() {
        // A position of 0 would divide by zero, and once the end is reached the count is exact.
        if (endReached || input.getPosition() == 0) {
            return docs.size();
        }
        // The count is scaled by size over position in double arithmetic. For example, 10 records
        // read by position 2000 of 8000 bytes gives round(10 * 8000 / 2000) = 40.
        return (int) Math.round((double) docs.size() * input.getSize() / input.getPosition());
    }

    @Override
    public void close() throws IOException {
        importer.close();
    }
}
