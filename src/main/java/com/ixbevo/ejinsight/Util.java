/*
 * Turns a mailto: URL into an ACTION_SEND email intent and starts a chooser for it, returning
 * whether the URL was a mailto link. The part before the first ? becomes the recipient list, and
 * the cc, bcc, subject and body pairs are URL-decoded into the matching extras. If no app accepts
 * message/rfc822 it retries as text/plain, and it shows a toast when neither type resolves.
 */
package com.ixbevo.ejinsight;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Util {
	
	/** Opens a mail chooser for a mailto: URL.
	 * @param url
	 * @param context
	 * @return true if the URL was a mailto: link and has been handled
	 */
	public static boolean handleMailToUrl (String url, Context context){
		boolean ret = false;
		if (url != null && context != null ) {
			if (url.startsWith("mailto:")) {
				// For example "mailto:a@x,b@x?subject=Hi" gives ["a@x,b@x", "subject=Hi"]; any
				// part after a second ? is ignored.
				String[] emailDetails = url.replaceFirst("mailto:", "").split("\\?");
				if (emailDetails.length >= 1) {
					// The result is true for every mailto: URL, even when nothing could be sent.
					ret = true;
					Intent intent = new Intent(Intent.ACTION_SEND);
					// Recipients are split on commas and are not URL-decoded, so "a@x,b@x" gives
					// two addresses.
					intent.putExtra(Intent.EXTRA_EMAIL, emailDetails[0].split(","));
					if (emailDetails.length > 1) {
						String[] mailParams = emailDetails[1].split("&");
						if (mailParams.length > 0) {
							for (int i = 0; i < mailParams.length; i++) {
								String[] mailParam = mailParams[i].split("=");
								// Pairs without exactly one '=' are dropped: "body=a=b" splits
								// into three parts, and "subject=" into one, since split drops the
								// trailing empty string.
								if(mailParam.length == 2) {
									String mailParamKey = mailParam[0];
									String mailParamValue = mailParam[1];
									try {
										// Decoding turns "%20" and "+" into spaces.
										mailParamValue = URLDecoder.decode(mailParamValue, "UTF-8");
									} catch (UnsupportedEncodingException e) {
										continue;
									}
									if (mailParamValue != null && mailParamValue.length() != 0) {
										// Keys match case-insensitively; unknown keys and empty
										// decoded values are ignored.
										if (mailParamKey.equalsIgnoreCase("cc")) {
											intent.putExtra(Intent.EXTRA_CC, mailParamValue.split(","));
										} else if (mailParamKey.equalsIgnoreCase("bcc")) {
											intent.putExtra(Intent.EXTRA_BCC, mailParamValue.split(","));
										} else if (mailParamKey.equalsIgnoreCase("subject")) {
											intent.putExtra(Intent.EXTRA_SUBJECT, mailParamValue);
										} else if (mailParamKey.equalsIgnoreCase("body")) {
											intent.putExtra(Intent.EXTRA_TEXT, mailParamValue);
										}
									}
								}
							}
						}
					}
					intent.setType("message/rfc822");
					boolean sent = false;
					// A chooser is started only when some installed app accepts the type.
					if (intent.resolveActivity(context.getPackageManager()) != null) {
						Intent chooser = Intent.createChooser(intent, "Choose an application to send this email");
						context.startActivity(chooser);
						sent = true;
					} else {
						// Same extras, offered to plain-text apps instead.
						intent.setType("text/plain");
						if (intent.resolveActivity(context.getPackageManager()) != null) {
							Intent chooser = Intent.createChooser(intent, "Choose an application to send this message");
							context.startActivity(chooser);
							sent = true;
						} 
					}
					if (!sent) {
						Toast.makeText (context, "Your device is not configure to send any message yet!", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		return ret;
	}

}
