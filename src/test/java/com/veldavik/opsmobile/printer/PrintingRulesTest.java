package com.veldavik.opsmobile.printer;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.parking.utils.ParkingApplicationSettings;
import com.veldavik.opsmobile.printer.ticketformats.YakimaFormat;
import com.veldavik.opsmobile.printer.zebra.ZPLPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules the printed tickets rest on: word wrap, check digits, the Cale pay-station code and
 * the choice of printer and layout.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PrintingRulesTest {

    @Test
    public void wordWrapBreaksAtSpacesAndCutsLongWordsWithoutLosingCharacters() {
        assertArrayEquals(new String[]{"Pay online or by", "mail within 21 days."},
                CommonCode.writeWrap("Pay online or by mail within 21 days.", false, 20));
        // a word longer than the line is cut at the line's end
        assertArrayEquals(new String[]{"https://pay.sampleco", ".example/citations"},
                CommonCode.writeWrap("https://pay.sampleco.example/citations", false, 20));
        // an indented block: lines after the first get half of a 50 character line
        assertArrayEquals(new String[]{"Vehicle parked across two marked spaces in the", "municipal lot on Main", "Street"},
                CommonCode.writeWrap("Vehicle parked across two marked spaces in the municipal lot on Main Street", true, 50));
        assertArrayEquals(new String[]{"first line", "second line"}, CommonCode.writeWrap("first line\nsecond line", false, 50));
    }

    @Test
    public void checkDigitsWeighDigitsAndLettersAlternately() {
        // lock-box line: ticket 880101 padded to 7, fee $50.00 to 5 digits
        assertEquals("0880101050008", CheckSum.compute("088010105000"));
        // letters count as 1-9 (S is 1, C is 3)
        assertEquals("SC8801014", CheckSum.compute("SC880101"));
        // 1 + (9 x 2 = 18, 1 + 8) = 10: a check digit of 0
        assertEquals("190", CheckSum.compute("19"));
    }

    @Test
    public void caleCodeCarriesTheIssueTimeAndTicketAndRejectsAMistypedCode() {
        String code = CaleCode.CaleCodeEncode(new CaleCode().setDayOfYear(45).setHour(13).setMinute(7).setId(880101));
        assertEquals(13, code.length());
        assertTrue(code, code.matches("[" + CaleCode.B32 + "]+"));
        CaleCode read = CaleCode.CaleCodeDecode(code.toLowerCase());
        assertEquals(880101, read.getId());
        assertEquals(7, read.getMinute());
        assertEquals(code, CaleCode.CaleCodeEncode(read));
        String mistyped = code.substring(0, 12) + (code.charAt(12) == 'A' ? 'B' : 'A');
        try {
            CaleCode.CaleCodeDecode(mistyped);
            fail("accepted " + mistyped);
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Check digit error"));
        }
        try {
            CaleCode.CaleCodeEncode(new CaleCode().setDayOfYear(367).setHour(13).setMinute(7).setId(1));
            fail("day 367");
        } catch (IllegalArgumentException expected) {
            // the day of the year is 1-366
        }
    }

    @Test
    public void theTypeChoosesTheFamilyAndTheTicketFormatOnlyItsLayout() {
        Application app = RuntimeEnvironment.getApplication();
        Handler handler = new Handler(Looper.getMainLooper());
        ParkingApplicationSettings.setTicketFormat(app, "5");
        assertSame(YakimaFormat.class, PrinterFactory.makePrinter(app, "Datamax OC3", "00:17:AC:00:00:01", handler).getClass());
        // a Datamax layout on a Zebra, and a Zebra layout on a Datamax, fall back to the family's common one
        assertSame(ZPLPrinter.class, PrinterFactory.makePrinter(app, "Zebra", "AC:3F:A4:00:00:01", handler).getClass());
        ParkingApplicationSettings.setTicketFormat(app, "11");
        assertSame(LPPrinter.class, PrinterFactory.makePrinter(app, "Datamax OC3", "00:17:AC:00:00:01", handler).getClass());
        assertSame(DPLPrinter2.class, PrinterFactory.makePrinter(app, "Datamax RL3", "00:17:AC:00:00:01", handler).getClass());
        assertSame(EZPrinter.class, PrinterFactory.makePrinter(app, "Datamax", "00:17:AC:00:00:01", handler).getClass());
        // a format that is not a number reads as the default
        ParkingApplicationSettings.setTicketFormat(app, "A");
        Printer zq = PrinterFactory.makePrinter(app, "Zebra (ZQ)", "AC:3F:A4:00:00:01", handler);
        assertSame(ZPLPrinter.class, zq.getClass());
        assertTrue(((ZPLPrinter) zq).isZqPrinter());
        assertFalse(((ZPLPrinter) PrinterFactory.makePrinter(app, "Zebra", "AC:3F:A4:00:00:01", handler)).isZqPrinter());
        // Printek's own label, and the plain one of a printer of unknown type
        assertEquals("Printek (Serial #: 1234)", PrinterFactory.makePrinter(app, "Printek", "00:11:22:33:44:55", handler).getPrinterLabel("FP-1234#00:11:22:33:44:55"));
        Printer unknown = PrinterFactory.makePrinter(app, null, "00:11:22:33:44:55", handler);
        assertEquals("Printer (Serial #: 77)", unknown.getPrinterLabel("P-77#00:11:22:33:44:55"));
        assertEquals("Printek", unknown.getPrinterTypeEnum());
    }
}
