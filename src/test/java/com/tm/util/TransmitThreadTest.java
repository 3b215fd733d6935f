package com.tm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.tm.AppTest;
import com.tm.monitoring.Background;
import com.tm.monitoring.TMConstants;
import com.tm.monitoring.TMCoreMediator;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.Report;
import stubserver.StubServer;

/** Transmit rules: a report that cannot go now is kept and sent after the next one that goes. */
public class TransmitThreadTest extends AppTest {

	@Test
	public void keptReportsFollowTheNextSuccessfulOne() throws Exception {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		DataHelper queue = TMCoreMediator.getDataHelper();

		// roaming on mobile data: kept without a try
		shadowOf(tm).setIsNetworkRoaming(true);
		ServerHelper.sendToServer("while roaming", ServerHelper.ID_SERVICE_POST_PLAIN, TMConstants.SERVICE_ZONE_DEFAULT, TMConstants.MSG_TYPE_INCIDIENT);
		Background.await(() -> queue.qTxMessagesGetSize() == 1);
		shadowOf(tm).setIsNetworkRoaming(false);

		// the store is down: tried, failed, kept
		StubServer.stop();
		try {
			ServerHelper.sendToServer("store down", ServerHelper.ID_SERVICE_POST_PLAIN, TMConstants.SERVICE_ZONE_DEFAULT, TMConstants.MSG_TYPE_INCIDIENT);
			Background.await(() -> queue.qTxMessagesGetSize() == 2);
		} finally {
			StubServer.start();
		}
		assertEquals(0, server.reports().size());

		ServerHelper.sendToServer("store up", ServerHelper.ID_SERVICE_POST_PLAIN, TMConstants.SERVICE_ZONE_DEFAULT, TMConstants.MSG_TYPE_INCIDIENT);
		List<Report> reports = server.awaitReports(3, 10000);
		assertEquals(3, reports.size());
		// message number, failed attempts so far
		assertEquals("0003", reports.get(0).tlv.get("12"));
		assertEquals("0001", reports.get(1).tlv.get("12"));
		assertEquals("00", reports.get(1).tlv.get("13"));
		assertEquals("0002", reports.get(2).tlv.get("12"));
		assertEquals("01", reports.get(2).tlv.get("13"));
		// sent 2 before this one, failed 1
		assertEquals("0002", reports.get(2).tlv.get("14"));
		assertEquals("0001", reports.get(2).tlv.get("15"));
		// the last one leaves the queue once its answer is read
		assertTrue(Background.await(() -> queue.qTxMessagesGetSize() == 0));
	}
}
