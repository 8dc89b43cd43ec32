/*
 * Stand-in for the phone's radio: a Robolectric shadow of android.telephony.SmsManager that records
 * every text sent (destination, text, sent and delivery PendingIntents) instead of sending it, and
 * fires the sent PendingIntents with the network's result when a test or the start says so.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class Radio extends ShadowSmsManager {

	/** One text handed to the radio: its parts, and per part the sent and delivery intents (null where none). */
	public static class Sms {
		public final String destination;
		public final List<String> parts;
		public final List<PendingIntent> sentIntents;
		public final List<PendingIntent> deliveryIntents;
		public boolean fired;

		Sms(String destination, List<String> parts, List<PendingIntent> sentIntents, List<PendingIntent> deliveryIntents) {
			this.destination = destination;
			this.parts = parts;
			this.sentIntents = sentIntents == null ? new ArrayList<PendingIntent>() : sentIntents;
			this.deliveryIntents = deliveryIntents == null ? new ArrayList<PendingIntent>() : deliveryIntents;
		}

		public String text() {
			StringBuilder sb = new StringBuilder();
			for (String part : parts) {
				sb.append(part);
			}
			return sb.toString();
		}
	}

	/** Every text sent, oldest first. */
	public static final List<Sms> sent = Collections.synchronizedList(new ArrayList<Sms>());

	@Resetter
	public static void reset() {
		sent.clear();
		ShadowSmsManager.reset();
	}

	@Implementation
	@Override
	protected void sendTextMessage(String destinationAddress, String scAddress, String text, PendingIntent sentIntent,
			PendingIntent deliveryIntent) {
		super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
		sent.add(new Sms(destinationAddress, Collections.singletonList(text), Collections.singletonList(sentIntent),
				Collections.singletonList(deliveryIntent)));
	}

	@Implementation
	@Override
	protected void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
			ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
		super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
		sent.add(new Sms(destinationAddress, new ArrayList<String>(parts), sentIntents == null ? null
				: new ArrayList<PendingIntent>(sentIntents), deliveryIntents == null ? null : new ArrayList<PendingIntent>(deliveryIntents)));
	}

	/** GSM 03.38's default alphabet; a text of these goes as 7-bit (160 a part alone, 153 in a multipart text). */
	private static final String GSM = "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
			+ "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";
	/** The extension table's characters, two septets each. */
	private static final String GSM_EXT = "^{}\\[~]|€\f";

	/**
	 * Splits a text into the parts the radio sends: 7-bit texts in 153-septet parts, others in UCS-2
	 * 67-char parts; one part when it fits 160 septets or 70 chars.
	 */
	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		boolean gsm = true;
		int septets = 0;
		for (char ch : text.toCharArray()) {
			if (GSM_EXT.indexOf(ch) >= 0) {
				septets += 2;
			} else if (GSM.indexOf(ch) >= 0) {
				septets++;
			} else {
				gsm = false;
			}
		}
		ArrayList<String> parts = new ArrayList<String>();
		if (gsm ? septets <= 160 : text.length() <= 70) {
			parts.add(text);
			return parts;
		}
		int start = 0;
		while (start < text.length()) {
			int end = start, used = 0;
			while (end < text.length()) {
				int size = gsm ? (GSM_EXT.indexOf(text.charAt(end)) >= 0 ? 2 : 1) : 1;
				if (used + size > (gsm ? 153 : 67)) {
					break;
				}
				used += size;
				end++;
			}
			if (!gsm && end < text.length() && Character.isHighSurrogate(text.charAt(end - 1))) {
				end--;
			}
			parts.add(text.substring(start, end));
			start = end;
		}
		return parts;
	}

	/**
	 * The network answers every text not answered yet: each part's sent PendingIntent fires with the
	 * result code (Activity.RESULT_OK, SmsManager.RESULT_ERROR_GENERIC_FAILURE, ...). Then the main
	 * looper and the AsyncTasks the receivers start run until they are done.
	 */
	public static void sendAll(int resultCode) {
		List<Sms> due = new ArrayList<Sms>();
		synchronized (sent) {
			for (Sms sms : sent) {
				if (!sms.fired) {
					sms.fired = true;
					due.add(sms);
				}
			}
		}
		// Delivery PendingIntents are kept but never fired here, unlike a network, which sends a
		// delivery report where one is asked for.
		for (Sms sms : due) {
			for (PendingIntent intent : sms.sentIntents) {
				if (intent != null) {
					try {
						intent.send(resultCode);
					} catch (PendingIntent.CanceledException e) {
					}
				}
			}
		}
		settle();
	}

	/** Runs the main looper and the AsyncTask queue until both are idle. */
	static void settle() {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			final CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					done.countDown();
				}
			});
			try {
				done.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
		}
	}
}
