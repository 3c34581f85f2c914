/*
 * Lets the web page check for calling and mail support, pick a phone number or e-mail address from
 * a dialog, and open the contact editor prefilled with details. A chosen number needs a second
 * confirmation before performCall starts the call. Before each activity launch, the module
 * registers itself with ContextUtils as result, resume, stop and pause interceptor. Each handler
 * removes only its own registration, so the module hears one event of each kind per launch.
 */
package com.quarofen.webcore.modules;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Intents;

import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.touch.utils.OnActivityResultInterceptor;
import com.quarofen.core.touch.utils.OnPauseInterceptor;
import com.quarofen.core.touch.utils.OnResumeInterceptor;
import com.quarofen.core.touch.utils.OnStopInterceptor;
import com.quarofen.web.bridge.WebCoreModule;
import com.quarofen.web.webview.WCWebView;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ContactModule implements WebCoreModule, OnActivityResultInterceptor, OnResumeInterceptor, OnStopInterceptor, OnPauseInterceptor {

	/**
	 * Label of the dismiss button. List items equal to it, ignoring case, are skipped.
	 */
	private static final String CANCEL_BUTTON_TITLE = "Cancel";

	/**
	 * Request codes passed to startActivityForResult and matched in respondsToRequestCode.
	 */
	private static final int CREATE_CONTACT_ID = 3845;
	private static final int DIAL_PHONE_ID = 3847;
	private static final int SEND_EMAIL_ID = 3846;

	/**
	 * Number map and confirmation text from the latest call(). The click listeners read these
	 * fields at click time, not the method parameters.
	 */
	private HashMap<String, String> _numbers;
	private String _confirmMessage;
	
	/**
	 * The intent carries a tel: URI so it resolves against call handlers the way a real call
	 * would. The callback gets true when at least one activity matches.
	 */
	public void isCallingSupported(String callback, WCWebView webView) {
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(Uri.parse("tel:" + 1234567890));
		callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		List<ResolveInfo> callAppsList = ContextUtils.getInstance().getCurrentActivity().getPackageManager().queryIntentActivities(callIntent, 0);
		
		if (callAppsList.size() > 0) {
			webView.call(callback, "true");
		} else {
			webView.call(callback, "false");
		}
	}
	
	/**
	 * Does nothing unless numbers is non-null and confirmMessage has non-whitespace text. The
	 * map's keys become the items, so {Home=555} shows Home, and choosing it opens a confirmation
	 * titled 555.
	 */
	public void call(HashMap<String, String> numbers, String confirmMessage) {
		if (numbers != null && !StringUtils.isBlank(confirmMessage)) {
			_numbers = numbers;
			_confirmMessage = confirmMessage;
			
			// Need to be final to use it in the inner class
			final CharSequence[] finalNumberTitles = numbers.keySet().toArray(new CharSequence[numbers.size()]);
			
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ContextUtils.getInstance().getCurrentActivityContext());
			dialogBuilder.setTitle("Contact");
			dialogBuilder.setNegativeButton(CANCEL_BUTTON_TITLE, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing
				}
			});
			dialogBuilder.setItems(finalNumberTitles, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, final int item) {
					String numberTitle = finalNumberTitles[item].toString();
					if (!numberTitle.equalsIgnoreCase(CANCEL_BUTTON_TITLE)) {
						// String.valueOf turns a missing entry into the text "null" instead of
						// failing.
						final String phoneNumber = String.valueOf(_numbers.get(numberTitle));
                        
						AlertDialog.Builder alertbox = new AlertDialog.Builder(ContextUtils.getInstance().getCurrentActivityContext());
						alertbox.setTitle(phoneNumber);
						alertbox.setMessage(_confirmMessage);
						
						// Only the positive button starts the call. The negative button just
						// closes the dialog.
						alertbox.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								performCall(phoneNumber);
							}
						});
						
						alertbox.setNegativeButton("Nee", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Do nothing
							}
						});
						alertbox.show();
					}
				}
			});
			dialogBuilder.show();
		}
	}
	
	public void isMailingSupported(String callback, WCWebView webView) {
		Intent mailIntent = new Intent(Intent.ACTION_SEND);
			mailIntent.setType("text/plain");
			mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"noreply@mail.example"});
		
		List<ResolveInfo> mailAppsList = ContextUtils.getInstance().getCurrentActivity().getPackageManager().queryIntentActivities(mailIntent, 0);
		
		if (mailAppsList.size() > 0) {
			webView.call(callback, "true");
		} else {
			webView.call(callback, "false");
		}
	}
	
	/**
	 * Null addresses show nothing. Otherwise each address is a list item, and picking one passes
	 * it to performEmail.
	 */
	public void mail(List<String> addresses) {
		if (addresses != null) {
			// Need to be final to use it in the inner class
			final CharSequence[] finalEmailAddresses = addresses.toArray(new CharSequence[addresses.size()]);
			
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ContextUtils.getInstance().getCurrentActivityContext());
			dialogBuilder.setTitle("Email");
			dialogBuilder.setNegativeButton(CANCEL_BUTTON_TITLE, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing
				}
			});
			dialogBuilder.setItems(finalEmailAddresses, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					String emailAddress = finalEmailAddresses[item].toString();
					if (!emailAddress.equalsIgnoreCase(CANCEL_BUTTON_TITLE)) {
						performEmail(emailAddress);
					}
				}
			});
			dialogBuilder.show();
		}
	}
	
	/**
	 * Builds an ACTION_INSERT intent from the keys firstname, lastname, mobile, work and email.
	 * The name is first and last joined by a space, then trimmed, so only lastname "Smith" gives
	 * "Smith". Absent phone or email keys put null extras, and the work number goes in the
	 * secondary phone slot tagged TYPE_WORK.
	 */
	public void createContact(HashMap<String, String> contactDetails) {
		Intent addContactIntent = new Intent(Intent.ACTION_INSERT);
			addContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
			addContactIntent.putExtra(Intents.Insert.NAME, StringUtils.trim(StringUtils.defaultString(contactDetails.get("firstname")) + " " + StringUtils.defaultString(contactDetails.get("lastname"))));
			addContactIntent.putExtra(Intents.Insert.PHONE, contactDetails.get("mobile") != null ? String.valueOf(contactDetails.get("mobile")) : null);
			addContactIntent.putExtra(Intents.Insert.SECONDARY_PHONE, contactDetails.get("work") != null ? String.valueOf(contactDetails.get("work")) : null);
			addContactIntent.putExtra(Intents.Insert.SECONDARY_PHONE_TYPE, CommonDataKinds.Phone.TYPE_WORK);
			addContactIntent.putExtra(Intents.Insert.EMAIL, contactDetails.get("email") != null ? String.valueOf(contactDetails.get("email")) : null);
			
			// Registration happens before the launch, so callbacks caused by the new activity find
			// this module.
			ContextUtils.getInstance().addOnActivityResultInterceptor(this);
			ContextUtils.getInstance().addOnResumeInterceptor(this);
			ContextUtils.getInstance().addOnStopInterceptor(this);
			ContextUtils.getInstance().addOnPauseInterceptor(this);
			ContextUtils.getInstance().getMainActivity().startActivityForResult(addContactIntent, CREATE_CONTACT_ID);

	}
	
	/****** Private Methods ********/
	
	@SuppressWarnings("deprecation")
	private void performCall(String number) {
		// Starts the call directly under DIAL_PHONE_ID. An ActivityNotFoundException is swallowed,
		// and the page gets no feedback.
		try {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + number));
				callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			ContextUtils.getInstance().addOnActivityResultInterceptor(this);
			ContextUtils.getInstance().addOnResumeInterceptor(this);
			ContextUtils.getInstance().addOnStopInterceptor(this);
			ContextUtils.getInstance().addOnPauseInterceptor(this);
			ContextUtils.getInstance().getMainActivity().startActivityForResult(callIntent, DIAL_PHONE_ID);
			
		} catch(ActivityNotFoundException ignored) {
			// Do nothing
		}
	}
	
	/**
	 * A chooser lets the user pick the mail app. It is launched under SEND_EMAIL_ID after the same
	 * four registrations.
	 */
	private void performEmail(String email) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
		
		ContextUtils.getInstance().addOnActivityResultInterceptor(this);
		ContextUtils.getInstance().addOnResumeInterceptor(this);
		ContextUtils.getInstance().addOnStopInterceptor(this);
		ContextUtils.getInstance().addOnPauseInterceptor(this);
		ContextUtils.getInstance().getMainActivity().startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."), SEND_EMAIL_ID);
	}
	
	// WebCoreModule
	
	@Override
	public boolean allowMultipleInstances() {
		return false;
	}

	// OnActivityResultInterceptor

	@Override
	public boolean respondsToRequestCode(int requestCode) {
		// Claims only the three codes this module launches with.
		return (requestCode == CREATE_CONTACT_ID || requestCode == DIAL_PHONE_ID || requestCode == SEND_EMAIL_ID);
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent activityResultIntent) {
		// Unregisters after the first matching result, whatever resultCode is. The result intent
		// is not read.
		ContextUtils.getInstance().removeOnActivityResultInterceptor(this);
		return true;
	}

	// OnResumeInterceptor

	@Override
	public boolean respondsToResume() {
		// The lifecycle respondsTo methods always return true. Scope comes from adding the module
		// before a launch and removing it in each handler.
		return true;
	}

	@Override
	public boolean onResume() {
		// Removes only the resume registration. The stop and pause registrations stay until their
		// own callbacks run.
		ContextUtils.getInstance().removeOnResumeInterceptor(this);
		return true;
	}

	// OnStopInterceptor

	@Override
	public boolean respondsToStop() {
		return true;
	}

	@Override
	public boolean onStop() {
		ContextUtils.getInstance().removeOnStopInterceptor(this);
		return true;
	}

	// OnPauseInterceptor
	
	@Override
	public boolean respondsToPause() {
		return true;
	}
	
	@Override
	public boolean onPause() {
		ContextUtils.getInstance().removeOnPauseInterceptor(this);
		return true;
	}
	
}
