/*
 * Reads documents record by record from a source that subclasses implement, and adds seeking by
 * fraction, forward skipping with progress reporting, and one molecule iterator on top. Subclasses
 * supply reading (nextDoc, skipRecord), positioning (seekRecord, seekVisitedRecord) and three
 * counters: getRecordCount is used as the current record index, getRecordCountMax as the furthest
 * record reached, and estimateNumRecords as the expected total. seekRecordAtFraction and
 * seekForward both move forward through skipRecords. The iterator reads one document ahead with
 * nextDoc and closes the source once nothing is left.
 */
package beldetia.marvin.io;

import beldetia.common.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;

import java.awt.EventQueue;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class MDocSource implements Closeable, Iterable<Molecule> {

    /**
     * Set by the first getMoleculeIterator call, after which any further request throws.
     */
    private boolean iteratorCreated = false;

    public abstract MDocument nextDoc() throws IOException;

    @Override
    public void close() throws IOException {

    }

    public String getDocLabel(int docNum, MDocument doc) {
        // Labels are one-based, so document index 0 is labelled "1".
        return String.valueOf(docNum + 1);
    }

    public abstract boolean skipRecord() throws IOException;

    public abstract boolean isRewindable();

    public abstract void seekRecord(int recordIndex, MProgressMonitor progMon) throws EOFException, IOException;

    public final void seekRecordAtFraction(double fraction, int offset, int subsetSize, int step, MProgressMonitor progMon)
            throws IOException {

        // Once the end has been reached the record count is exact, so the target is computed in
        // one step; adding step - 1 rounds the range up to whole steps. Example: offset 0, no
        // subset, 100 records, step 10, fraction 0.5 gives (int)(0.5 * 109 / 10) = 5, so the
        // target is record 50.
        if (this.isEndReached()) {
            int maxRecords = (subsetSize == 0 ? this.getRecordCountMax() : Math.min(this.getRecordCountMax(), offset + subsetSize));
            int recordIndexToSeek = offset + (int) (fraction * (maxRecords - offset + step - 1) / step) * step;
            // With 95 records, step 10 and fraction 1.0, the formula gives (int)(104 / 10) * 10 =
            // 100, which is capped to 95.
            if (recordIndexToSeek > maxRecords) {
                recordIndexToSeek = maxRecords;
            }

            this.seekRecord(recordIndexToSeek, progMon);
        } else if (fraction == 1 && subsetSize == 0) {
            this.getRecordCount();
            this.seekForward(Integer.MAX_VALUE, progMon, 0, null);
        } else {
            // The end is not yet known, so the range comes from the estimate. Example: offset 0,
            // estimate 200, step 1, fraction 0.25 gives target 50.
            int maxRecords = (subsetSize == 0 ? this.estimateNumRecords() - offset : Math
                    .min(this.estimateNumRecords() - offset, subsetSize));
            int recordIndexToSeek = offset + (int) (fraction * maxRecords / step) * step;
            // A target within the records already visited is reached directly; otherwise the
            // source moves to the furthest visited record and reads forward from there.
            if (recordIndexToSeek < this.getRecordCountMax()) {
                this.seekRecord(recordIndexToSeek, null);
            } else {
                this.seekRecord(this.getRecordCountMax(), null);
                int additionalRecords = this.getRecordCount() - offset;
                if (progMon != null) {
                    // The percentages are kept in tenths: 1000 times the fraction is printed as
                    // whole.tenth, so a fraction of 0.257 becomes 257 and then "25.7".
                    int minFractionPercent = 1000 * additionalRecords / maxRecords;
                    int maxFractionPercent = (int) (1000 * fraction);
                    String minPercent = (fraction == 0.0) ? "0" : (minFractionPercent / 10 + "." + minFractionPercent % 10);
                    String maxPercent = (fraction == 1.0) ? "100" : (maxFractionPercent / 10 + "." + maxFractionPercent % 10);
                    progMon.initProgressMonitor("Reading records " + minPercent + "%-" + maxPercent + "%",
                            additionalRecords + offset, recordIndexToSeek);
                }

                // Each pass reads up to the next step boundary and then recomputes the target,
                // because the estimate can change as more input is read. The loop stops when
                // skipRecord fails, the target is reached, or the target falls behind the current
                // record.
                for (boolean record = true; record; additionalRecords = this.getRecordCount() - offset) {
                    // Example: step 10 with 23 records past offset skips 7 and lands on 30. When
                    // the count is already a multiple of step, a full step is skipped.
                    int numNextRecordsToSkip = step - additionalRecords % step;

                    int i;
                    for (i = 0; i < numNextRecordsToSkip && record; ++i) {
                        record = this.skipRecord();
                    }

                    maxRecords = (subsetSize == 0 ? this.estimateNumRecords() - offset : Math.min(this.estimateNumRecords() -
                            offset, subsetSize));

                    recordIndexToSeek = offset + (int) (fraction * maxRecords / step) * step;

                    if (progMon != null) {
                        progMon.setMaximum(recordIndexToSeek);
                        progMon.setProgressValue(this.getRecordCount());

                        if (progMon.isCanceled()) {
                            return;
                        }
                    }

                    if (recordIndexToSeek == this.getRecordCount()) {
                        break;
                    }

                    // The estimate shrank below the records already read; the source rewinds to
                    // the target only if it can, otherwise it stays where it is.
                    if (recordIndexToSeek < this.getRecordCount()) {
                        if (this.isRewindable()) {
                            this.seekRecord(recordIndexToSeek, null);
                        }
                        break;
                    }
                }

                if (progMon != null) {
                    // Once the loop is over, the bar's maximum is set to the record actually
                    // reached.
                    progMon.setMaximum(this.getRecordCount());
                }
            }
        }
    }

    protected abstract void seekVisitedRecord(int recordIndex) throws IOException;

    /**
     * Returns the index reached. A rewindable source jumps straight to any record it has visited
     * and skips past the furthest one only for later targets; other sources skip onward from the
     * current record. The result can be below recordIndex when input ends or the monitor is
     * cancelled.
     */
    public final int seekForward(int recordIndex, MProgressMonitor progMon, int refreshInterval, Runnable refreshMethod)
            throws IOException {
        int seekIndex;

        if (this.isRewindable()) {
            if (recordIndex <= this.getRecordCountMax()) {
                this.seekVisitedRecord(recordIndex);
                seekIndex = recordIndex;
            } else {
                this.seekVisitedRecord(this.getRecordCountMax());
                seekIndex = this.skipRecords(this.getRecordCountMax(), recordIndex, progMon, refreshInterval, refreshMethod);
            }
        } else {
            seekIndex = this.skipRecords(this.getRecordCount(), recordIndex, progMon, refreshInterval, refreshMethod);
        }

        return seekIndex;
    }

    /**
     * Calls skipRecord once per index from firstRecordIndex up to lastRecordIndex (exclusive) and
     * returns where it stopped: lastRecordIndex when every skip succeeds, otherwise the index at
     * which input ended or cancellation was seen. Monitor calls run on the event dispatch thread,
     * directly when already on it and through invokeAndWait otherwise.
     */
    protected final int skipRecords(int firstRecordIndex, final int lastRecordIndex,
                                    final MProgressMonitor progMon, final int refreshInterval,
                                    final Runnable refreshMethod) throws IOException {
        if (progMon != null) {
            if (progMon.isCanceled()) {
                return firstRecordIndex;
            }

            if (EventQueue.isDispatchThread()) {
                // Integer.MAX_VALUE stands for "until the end", so the bar uses the estimate as
                // its maximum and the label ends in "-...".
                if (lastRecordIndex == Integer.MAX_VALUE) {
                    int estim = estimateNumRecords();
                    progMon.initProgressMonitor("Reading records " + (firstRecordIndex + 1) + "-...", firstRecordIndex, estim);
                } else {
                    progMon.initProgressMonitor("Reading records " + (firstRecordIndex + 1) + "-" + (lastRecordIndex + 1),
                            firstRecordIndex, lastRecordIndex);
                }
            } else {
                // firstRecordIndex is not final, so the anonymous Runnable needs a final copy.
                final int startRecIndexCopy = firstRecordIndex;
                final int endRecIndexCopy = lastRecordIndex;
                try {
                    EventQueue.invokeAndWait(new Runnable() {

                        @Override
                        public void run() {
                            if (progMon.isCanceled()) {
                                return;
                            }
                            if (endRecIndexCopy == Integer.MAX_VALUE) {
                                final int estim = estimateNumRecords();
                                progMon.initProgressMonitor("Reading records " + (startRecIndexCopy + 1) + "-...",
                                        startRecIndexCopy, estim);
                            } else {
                                progMon.initProgressMonitor("Reading records " + (startRecIndexCopy + 1) + "-" +
                                        (endRecIndexCopy + 1), startRecIndexCopy, endRecIndexCopy);
                            }
                        }

                    });
                } catch (final InterruptedException e) {
                    // A failure while setting up the monitor is only printed and the skipping goes
                    // on; the interrupt flag is restored so that callers can still see it.
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                } catch (final InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }

        // updateProgBarCount is the number of records between monitor updates. It doubles when
        // updates come less than 50 ms apart and halves (to no less than 1) when they come more
        // than 100 ms apart.
        int updateProgBarCount = 1;
        int updateProgBarCntr = 0;
        long previousTime = System.currentTimeMillis();

        if (progMon != null && progMon.isCanceled()) {
            return firstRecordIndex;
        }

        // refreshMethod runs only after getRecordCountMax has grown since the last refresh and at
        // least refreshInterval ms have passed. A refresh held back this way sets delayedRefresh,
        // so one final refresh still runs on every exit path.
        int recordCountLast = getRecordCountMax();
        long lastRefreshTime = System.currentTimeMillis();
        boolean delayedRefresh = false;

        for (int i = firstRecordIndex; i < lastRecordIndex; ++i) {
            if (skipRecord()) {
                if (refreshMethod != null && getRecordCountMax() != recordCountLast) {
                    long currTime = System.currentTimeMillis();
                    if (currTime - lastRefreshTime < refreshInterval) {
                        delayedRefresh = true;
                    } else {
                        refreshMethod.run();
                        recordCountLast = getRecordCountMax();
                        lastRefreshTime = currTime;
                        delayedRefresh = false;
                    }
                }

                if (progMon != null) {
                    if (++updateProgBarCntr >= updateProgBarCount) {
                        final int estim = this.estimateNumRecords();
                        if (EventQueue.isDispatchThread()) {
                            progMon.setMaximum(estim);
                            progMon.setProgressValue(i);
                        } else {
                            try {
                                final int iCopy = i;
                                EventQueue.invokeAndWait(new Runnable() {

                                    @Override
                                    public void run() {
                                        progMon.setMaximum(estim);
                                        progMon.setProgressValue(iCopy);
                                    }

                                });
                            } catch (final InterruptedException e) {
                                Thread.currentThread().interrupt();
                                e.printStackTrace();
                            } catch (final InvocationTargetException e) {
                                e.printStackTrace();
                            }
                        }
                        long now = System.currentTimeMillis();
                        updateProgBarCntr = 0;
                        if (now - previousTime < 50) {
                            updateProgBarCount *= 2;
                        } else if (now - previousTime > 100) {
                            updateProgBarCount = (updateProgBarCount > 1) ? (updateProgBarCount / 2) : 1;
                        }
                        previousTime = now;
                    }
                    if (progMon.isCanceled()) {
                        if (delayedRefresh && refreshMethod != null) {
                            refreshMethod.run();
                        }
                        return i;
                    }
                }
            } else {
                // skipRecord returning false means there are no more records; i is then the number
                // of records reached, and the bar's maximum shrinks to it.
                if (delayedRefresh && refreshMethod != null) {
                    refreshMethod.run();
                }
                if (progMon != null) {
                    progMon.setMaximum(i);
                }
                return i;
            }
        }

        if (delayedRefresh && refreshMethod != null) {
            refreshMethod.run();
        }
        if (progMon != null) {
            // The bar is filled once every requested record has been skipped.
            if (EventQueue.isDispatchThread()) {
                progMon.setProgressValue(progMon.getMaximum());
            } else {
                try {
                    EventQueue.invokeAndWait(new Runnable() {

                        @Override
                        public void run() {
                            progMon.setProgressValue(progMon.getMaximum());
                        }
                    });
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                } catch (final InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
        return lastRecordIndex;
    }

    public abstract boolean isEndReached();

    public abstract int getRecordCount();

    public abstract int getRecordCountMax();

    public abstract int estimateNumRecords();

    @Override
    public Iterator<Molecule> iterator() {
        return getMoleculeIterator();
    }

    /**
     * Only one iterator can be made per source; later calls throw UnsupportedOperationException.
     */
    public final MoleculeIterator getMoleculeIterator() {
        if (iteratorCreated) {
            throw new UnsupportedOperationException("Only one iterator can be created for one MolImporter");
        }
        iteratorCreated = true;
        return new MyMoleculeIterator();
    }

    /**
     * Keeps one document read ahead: current holds the molecule the next call to next returns, and
     * error holds a failure from that read.
     */
    class MyMoleculeIterator implements MoleculeIterator {
        Molecule current = null;
        Throwable error = null;
        double progress;

        public MyMoleculeIterator() {
            // Reading ahead in the constructor lets hasNext answer before next is first called.
            loadNext();
        }

        @Override
        public Molecule next() {
            Molecule ret = current;
            // A read failure is reported by the next call to next: the error is cleared and the
            // following record is read, so iteration can go on past a bad record, and then a
            // NoSuchElementException with the failure as its cause is thrown.
            if (error != null) {
                String msg = error.getMessage();
                Throwable t = error;
                error = null;
                loadNext();
                RuntimeException ex = new NoSuchElementException("Cannot read next molecule: " + msg);
                ex.initCause(t);
                throw ex;
            }
            loadNext();
            return ret;
        }

        private void loadNext() {
            MDocument doc;
            try {
                // Catching Throwable holds back every kind of read failure until next is called.
                doc = nextDoc();
            } catch (Throwable t) {
                error = t;
                return;
            }
            if (doc != null) {
                current = doc.getMainMoleculeGraph();
                int mrc = getRecordCount();
                int ner = estimateNumRecords();
                // Example: with getRecordCount at 3 and an estimate of 10, progress is 2 / 10 =
                // 0.2. An estimate of 0 gives 0.0, and the end of input gives 1.0.
                progress = ner != 0 ? ((double) (mrc - 1)) / ner : 0.0;
            } else {
                current = null;
                progress = 1.0;
            }
        }

        @Override
        public boolean hasNext() {
            // Once nothing is left, hasNext closes the source and ignores any error from close. A
            // pending error still counts as something left, so that next can report it.
            if (current == null && error == null) {
                try {
                    MDocSource.this.close();
                } catch (IOException e) {
                    //NOP
                }
                return false;
            }
            return true;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Deprecated
        public Throwable getThrowable() {
            // Returns the pending read failure; next clears it when it reports it.
            return error;
        }

        public double estimateProgress() {
            return progress;
        }
    }
}
