/*
 * Sets a datatype on a fresh ChampDTO and then checks one method: pattern examples, decimals read
 * from CSV text and from an Excel cell under a US default locale, and datetime formatting from
 * four threads sharing one field.
 */
package org.dalrolio.enrich.server.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.junit.Test;

/** A field gives examples, reads imported values and formats dates as its datatype says. */
public class ChampDTOTest {

    @Test
    public void exampleMatchesThePattern() {
        ChampDTO champ = new ChampDTO();
        champ.setDatatype("string");
        champ.setPattern("[A-Z]{2}[0-9]{3}(-[a-z]+)?");
        // Twenty separate calls, each checked on its own, so an example that only sometimes breaks
        // the pattern is likely to fail; the example itself is the failure message.
        for (int i = 0; i < 20; i++) {
            String example = (String) champ.getXmlExample();
            assertTrue(example, example.matches("[A-Z]{2}[0-9]{3}(-[a-z]+)?"));
        }
    }

    @Test
    public void importedDecimalsTakeTheCommaWhateverTheDefaultLocale() throws Exception {
        ChampDTO champ = new ChampDTO();
        champ.setDatatype("decimal");
        Cell cell = new HSSFWorkbook().createSheet().createRow(0).createCell(0);
        cell.setCellValue("1234,56");
        Locale locale = Locale.getDefault();
        // Locale.US uses a point as decimal separator, so a parse that followed the default locale
        // would not give 1234.56; the finally block restores the JVM default for later tests.
        Locale.setDefault(Locale.US);
        try {
            assertEquals(new BigDecimal("1234.56"), champ.getDataFromCsv("1234,56"));
            assertEquals(new BigDecimal("1234.56"), champ.getDataFromExcelCell(cell));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void datesAreFormattedRightFromSeveralThreads() throws Exception {
        final ChampDTO champ = new ChampDTO();
        champ.setDatatype("datetime");
        // Four tasks share one ChampDTO and each compares formatValue with its own
        // SimpleDateFormat; a mismatch or a runtime exception counts one error, and every task
        // must return 0.
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<Integer>> wrong = new ArrayList<Future<Integer>>();
        for (int t = 0; t < 4; t++) {
            // Task t covers indexes t*5000 to t*5000+4999, so the ranges do not overlap: 20000
            // instants 86400007 ms apart, spanning about 54 years from the epoch.
            final long first = t * 5000L;
            wrong.add(threads.submit(() -> {
                SimpleDateFormat expected = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                int n = 0;
                for (long day = first; day < first + 5000; day++) {
                    Date date = new Date(day * 86400007L);
                    try {
                        n += expected.format(date).equals(champ.formatValue(date)) ? 0 : 1;
                    } catch (RuntimeException ex) {
                        n++;
                    }
                }
                return n;
            }));
        }
        // shutdown lets the queued tasks finish, and each f.get() blocks for its result and
        // rethrows a task's failure.
        threads.shutdown();
        for (Future<Integer> f : wrong) {
            assertEquals(0, f.get().intValue());
        }
    }
}
