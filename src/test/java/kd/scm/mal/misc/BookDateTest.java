/*
 * Checks CloseDateHelper.initBookDate on im_purinbill bills seeded from mal_misc_bookdate.json by
 * formatting the bookdate it writes as yyyy-MM-dd.
 */
package kd.scm.mal.misc;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.mal.JobTestSupport;
import kd.scm.mal.opplugin.scmc.CloseDateHelper;

class BookDateTest extends JobTestSupport {
    @BeforeEach
    void seed() {
        seed("mal_misc_bookdate.json");
    }

    private static String bookDate(long billId) {
        DynamicObject bill = rec("im_purinbill", billId);
        // initBookDate sets bookdate on the loaded object in place; the bill is never stored
        // again, so each call starts from the seeded record.
        CloseDateHelper.initBookDate("im_purinbill", bill);
        return new SimpleDateFormat("yyyy-MM-dd").format(bill.getDate("bookdate"));
    }

    @Test
    void bookDateIsDayAfterLaterCloseDate() {
        assertEquals("2024-04-01", bookDate(81));
    }

    @Test
    void bookDateCases() {
        assertEquals("2024-05-01", bookDate(82));
        assertEquals("2024-09-01", bookDate(83));
        assertEquals("2024-01-06", bookDate(84));
        // After record 51 is marked deleted and record 61 is moved to owner 200, bill 81 gets
        // 2024-03-15 instead of 2024-04-01, so neither record counts any more.
        put("im_closeaccountrecord", 51, "isdelete", true);
        put("cal_closeaccountrecord", 61, "owner", 200);
        assertEquals("2024-03-15", bookDate(81));
    }
}
