/*
 * Finds which of the device's contacts also use the app. A background sync gathers every phone
 * number on the device, normalizes it and drops numbers already known or already checked. It posts
 * the rest in one JSON request to the API URL held in settings. Numbers listed in the reply are
 * stored as app contacts, and the numbers sent are recorded as checked. When the sync ends it
 * starts a second task that resolves stored app numbers to contact ids and flags matching rows
 * from getContactRows; both getters must run first, because they set the shared context, database
 * and settings fields the tasks read.
 */
package com.vx.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import com.vx.db.ContactDatabase;
import com.vx.utils.ContactHasher;
import com.vx.utils.HttpClient;
import com.vx.utils.SettingsStore;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactManager implements ContactProvider {

	/**
	 * Row map keys used by getContactRows and ListUpdateTask; NUMBER_VIEW_ALIAS_KEY holds the same
	 * string as NUMBER_VIEW_KEY.
	 */
	private static final String NAME_VIEW_KEY = "nameView";
	private static final String NUMBER_VIEW_KEY = "numberView";
	private static final String IMAGE_VISIBLE_KEY = "imagevisible";
    private static final String NUMBER_VIEW_ALIAS_KEY = "numberView";
    private static final String CONTACT_ID_VIEW_KEY = "contactIdView";
	private static final String SMS_VIEW_KEY = "smsView";
	ListAdapter listAdapter;
	public static ArrayList<String> cachedNumbers;
	/**
	 * Filled by ContactSyncTask with normalized numbers to send; cleared at the start of each
	 * sync.
	 */
	ArrayList<String> numbersToCheck = new ArrayList<String>();
	String currentNumber;
	/**
	 * When true, the next sync keeps numbers already marked checked instead of removing them; both
	 * branches reset it to false.
	 */
	boolean skipSync = false;
	/**
	 * Static and replaced with a new ContactDatabase on every getContacts or getContactRows call;
	 * storeContactStatuses creates one if still null.
	 */
	private static ContactDatabase dbHelper;
	/**
	 * Contact ids found by lookupContactId; cleared before each round of lookups.
	 */
	ArrayList<String> matchedContactIds = new ArrayList<String>();
	String contactName;
	String contactId;
	private String logTag = "VXPbxContacts";
	String selectedNumber;
	Context context;
	SettingsStore settings;
	String pendingKey;
	/**
	 * Built by getContactRows and returned by reference, so the imagevisible flag ListUpdateTask
	 * sets later shows up in the caller's list.
	 */
	private ArrayList<HashMap<String, String>> contactRows = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> contactResults = new ArrayList<HashMap<String, String>>();
	
	private ProgressBar progressBar;
	
	 /**
	  * Returns the lowercase hex SHA-1 of the string's ISO-8859-1 bytes, always 40 characters, or
	  * null if anything throws, including a null input.
	  */
	 public static String sha1Hash( String toHash )
	  {
	    String hash = null;
	    try
	    {
	      // try to get the instance
	      MessageDigest digest = MessageDigest.getInstance( "SHA-1" );
	      byte[] bytes = toHash.getBytes("iso-8859-1");

	      // Using the char count as the byte count works because ISO-8859-1 turns each char into
	      // exactly one byte.
	      digest.update( bytes, 0, toHash.length() );
	      bytes = digest.digest();
	      // get the hash's bytes

	      hash = bytesToHex( bytes );
	    }
	    catch( Exception e )
	    {
	    }

	    // return it
	    return hash;
	  }

	  /**
	   * Writes two lowercase hex digits per byte, high nibble first; for byte 0x3F the high nibble
	   * 3 gives 3+48 = '3' and the low nibble 15 gives 15-10+97 = 'f', so "3f".
	   */
	  public static String bytesToHex( byte[] bytes )
	  {
	    // create a string buffer
	    StringBuffer sBuffer = new StringBuffer();

	    // convert each byte
	      for( byte currentByte:bytes )
	    {
	      // init
	      char c1;
	      char c2;
	      int tempByte = 0;

	      // take the high nibble of the byte
	      tempByte = ( currentByte >>> 4) & 0x0F;

	      // check if the nibble is between 0 and 9
	      if ( tempByte >= 0 &&
	          tempByte <= 9 )
	      {
	        // calculate the ASCII code
	        int tempInt = tempByte + 48;

	        // convert it back to a character
	        c1 = (char)tempInt;
	      }
	      else
	      {
	        // calculate the ASCII code
	        int tempInt = ( tempByte - 10 ) + 97;

	        // convert it back to a character
	        c1 = (char)tempInt;
	      }

	      // do the same again for the second part of the byte
	      tempByte = currentByte & 0x0F;

	      if ( tempByte >= 0 &&
	          tempByte <= 9 )
	      {
	        // calculate the ASCII again
	        int tempInt = tempByte + 48;

	        // convert it back to a character
	        c2 = (char)tempInt;
	      }
	      else
	      {
	        int tempInt = ( tempByte - 10 ) + 97;
	        c2 = (char)tempInt;
	      }

	      // store the string in the buffer
	      sBuffer.append( c1 );
	      sBuffer.append( c2 );
	    }

	    // convert the string buffer to string
	    return sBuffer.toString( );
	  }

	 // true once the server's answer has been read and stored; only then are the numbers sent marked as checked
	 private boolean storeContactStatuses(
	      HttpClient ahttpClient,
	      String aurl,
	      List<NameValuePair> anameValuePairs )
	  {
	    String response;

	    try
	    {
	    	
	    	// The POST body is the single "request" pair built in ContactSyncTask.doInBackground.
	    	response = ahttpClient.request( aurl, HttpClient.POST, anameValuePairs );

	    	// A null or empty reply skips parsing but still reaches return true, so the caller
	    	// marks the numbers as checked.
	    	if( response != null && response.length() > 0 )
		      {
		        JSONObject jObject = new JSONObject( response );
		        // A reply without a DATA array throws JSONException and yields false; each
		        // element's string form is stored with its ContactHasher hash.
		        JSONArray data = jObject.getJSONArray( "DATA" );
		        for( int i = 0; i < data.length( ); i++ )
		        {
		          String result=data.get( i ).toString( );
		          String contactHash= ContactHasher.hash(result,context.getApplicationContext());
		          // context must already be set by one of the getters, or getApplicationContext
		          // throws and the method returns false.
		          if (dbHelper == null) {
			    		dbHelper = new ContactDatabase(context.getApplicationContext());
			    		dbHelper.addAppContact(result,contactHash,null);
			    	}else{
			    		// add to table
			    		dbHelper.addAppContact(result,contactHash,null);
			    	}
		        }
		        
		      }
	    	return true;
	    }
	    catch( JSONException e )
	    {
	    	e.printStackTrace( );
	    }
	    catch( Exception e )
	    {
	    	e.printStackTrace( );
	    }
	    return false;
	  }
	
	private ContactManager(){		
	}
	
	/**
	 * Single shared instance; the fields above keep their values across every call made through
	 * it.
	 */
	static ContactProvider INSTANCE = new ContactManager();

	

	public static ContactProvider getInstance() {

		return INSTANCE;
	}

	/**
	 * True when every char is a digit or one of + * # - and space; "12#34" passes, "12a" fails,
	 * and an empty string passes.
	 */
	private static boolean isPhoneNumber(String number) {

		int length = number.length();
		for (int i = 0; i < length; i++) {
			if ((number.charAt(i) < '0' || number.charAt(i) > '9')
					&& number.charAt(i) != '+' && number.charAt(i) != '*'
					&& number.charAt(i) != '#' && number.charAt(i) != '-'
					&& number.charAt(i) != ' ') {
				return false;
			}
		}
		return true;
	}

	
	@Override
	public ArrayList<ContactItem> getContacts(Context actx, String atype) {
		
		// These fields are set before the sync starts because the task reads them; the sync runs
		// asynchronously and this method does not wait for it.
		context = actx;
		dbHelper = new ContactDatabase(actx);
		settings = new SettingsStore(actx);
		new ContactSyncTask(actx).execute();
		ArrayList<ContactItem> list = new ArrayList<ContactItem>();
		// Only the type "MoSIP", in any case, produces contacts; any other type returns an empty
		// list.
		if (atype.equalsIgnoreCase("MoSIP")) {
			matchedContactIds.clear();
			for (String number : dbHelper.getAppNumbers()) {
				lookupContactId(number);
			}
			// Keeps device contacts whose id one of the lookups above matched.
			for (ContactItem item : DeviceContactProvider.getInstance().getContacts(actx, "Native")) {
				if (matchedContactIds.contains(item.getContactId())) {
					list.add(item);
				}
			}
		}
		return list;
	}

	@Override
	public void refresh() {
		
	}

	/**
	 * Runs after each sync: it looks up contact ids for all stored app numbers and sets
	 * imagevisible to "true" on matching rows in contactRows, leaving other rows unchanged. It
	 * then fills and hides progressBar if one is set.
	 */
	public class ListUpdateTask extends  AsyncTask<Void, Void, Void>{

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try{
				ArrayList<String> accountNumbers = dbHelper.getAppNumbers();
				
				// With no stored app numbers the rows are left as they are.
				if (!accountNumbers.isEmpty()) {
					
					
					matchedContactIds.clear();
					
					for (String number : accountNumbers) {
						lookupContactId(number);
					}
					HashMap<String, String> row;
					
					int rowsLength = contactRows.size();
					for (int i = 0; i < rowsLength; i++) {
						 row=contactRows.get(i);
						// A row without a contact id throws here; the exception is swallowed and
						// only that row is skipped.
						try{
							if (matchedContactIds.contains(	row.get(CONTACT_ID_VIEW_KEY).toString())) {
								row.put(IMAGE_VISIBLE_KEY, "true");
							}
				      }catch(Exception ex){}
					}
					Log.i(logTag, "in the listview update method");
				}	
				
			}catch(Exception ex){}
			return null;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try{
			if (progressBar != null) {
				progressBar.setProgress(progressBar.getMax());
				progressBar.setVisibility(View.GONE);
			}
			}catch(Exception ex){}
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
		 */
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
		
	}
	
	public class ContactSyncTask extends
	AsyncTask<Void, Void, Void> {

		ProgressBar progressBar;
		Context appContext;
		public ContactSyncTask(Context actx){
			appContext=actx;
		}
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Void doInBackground(Void... params) {
		List<NameValuePair> requestMsg;
		HttpClient httpClient=new HttpClient();
		// Cleared so numbers from an earlier sync are not sent again.
		numbersToCheck.clear();
		ArrayList<String> existingNumbers = dbHelper.getAppNumbers();
    	ArrayList<String> checkedNumbers = dbHelper.getCheckedNumbers();
		try {
		// Reads only the NUMBER column of every phone row on the device.
		Cursor phones = appContext.getApplicationContext().getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);

    		
			while (phones.moveToNext()) {
			    String  phoneNumber = phones.getString(
			      phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			    if (phoneNumber == null)
			        continue;
			    currentNumber=phoneNumber;
			    // Strips the listed separators; "+44 (20) 7946-0000" becomes "442079460000".
			    currentNumber = currentNumber
	        			.replace("-", "").replace(" ", "").replace("+", "").replace("#", "")
	        			.replace(":", "").replace(";", "").replace(",", "").replace(".", "").replace("/", "")
	        			.replace("''", "").replace("@", "").replace("%", "").replace("(", "").replace(")", "")
	        			.replace("=", "").replace("*", "").replace("$", "").replace("!", "").replace("{", "")
	        			.replace("}", "");
			    // A leading "00" is removed, so "0044…" and "+44…" both normalize to "44…".
			    if(currentNumber.startsWith("00"))
			        currentNumber=currentNumber.substring(2);
	    	    if (currentNumber != null) { 
	    	        	// Keeps numbers of six or more characters that pass isPhoneNumber and are
	    	        	// not yet app numbers; the same number appearing twice on the device is
	    	        	// added twice.
	    	        	if ((currentNumber.length() >= 6) &&
	    	            	isPhoneNumber(currentNumber) && !existingNumbers.contains(currentNumber)) { 
	    	            		numbersToCheck.add(currentNumber);
	    	          } 
	    	   }	    		    
			}
			if (phones != null)
				phones.close();
			 
		} catch (Exception e) {
			e.printStackTrace();
		} 
		try{
			if (!skipSync) {
				skipSync = false;
				
				if(!checkedNumbers.isEmpty()){
					// removeAll drops every occurrence of a number already recorded as checked.
					numbersToCheck.removeAll(checkedNumbers);
				}
			} else {
				skipSync = false;
			}
			int numOfNums = numbersToCheck.size();
			if (numOfNums != 0) {
				String apiUrl = ContactManager.this.settings.getString("api_url");
				if (numbersToCheck != null) {
					// With batches fixed at 1 the loop runs once, startIndex is 0, and the index
					// reduces to contactIndex, so all numbers go in one request.
					int batches=1;
					int startIndex=0;
					for (int batchIndex = 0; batchIndex < batches; batchIndex++) {
						StringBuilder contactsInputBuilder = new StringBuilder();
						for (int contactIndex = 0; contactIndex < numOfNums; contactIndex++) {
							contactsInputBuilder.append("\"");
							contactsInputBuilder.append(numbersToCheck.get(batchIndex+contactIndex+startIndex));
							contactsInputBuilder.append("\"");
							contactsInputBuilder.append(',');
						}
						if(contactsInputBuilder.length() > 0){
							contactsInputBuilder.setLength(contactsInputBuilder.length() - 1);
						}
						String contactsInput = contactsInputBuilder.toString();
						requestMsg = new ArrayList<NameValuePair>(
								1);
						// The JSON is built by concatenation, and the password is sent as its
						// SHA-1 hex from sha1Hash.
						requestMsg
								.add(new BasicNameValuePair(
										"request",
										"{\"LOGINUSER\":\""
												+ settings.getString("api_usr") + "\","
												+ "\"LOGINSECRET\":"
												+ "\"" + sha1Hash(settings.getString("api_pwd")) + "\","
												+ "\"SECTION\":\"SUBSCRIBER\","
												+ "\"ACTION\":\"CONTACTSTATUS\","
												+ "\"DATA\":" + "[" + contactsInput + "]" + "}"));
						// the request carries the login secret, so only its size is logged
						Log.i(logTag,"Contacts API=="+numOfNums);
						// Numbers are recorded as checked only when storeContactStatuses returns
						// true, so a failed request leaves them to be sent again.
						if (storeContactStatuses(httpClient, apiUrl, requestMsg)) {
							for (String currNumber : numbersToCheck) {
								dbHelper.addCheckedNumber(currNumber);
							}
						}
						startIndex+=numOfNums;
					}
				}
			}
			
		} catch( Exception ex ){
			
		}
		
		return null;
		
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Runs on the UI thread after the sync, so the row flags are rebuilt from the newly stored
		// app numbers.
		new ListUpdateTask().execute();
		  
	}
	
}
/**
 * Resolves a number through the phone filter URI and adds column 0 of the first match to
 * matchedContactIds; no match adds nothing, and a null cursor or other failure is only logged.
 */
public void lookupContactId(String number){         
     
	try{
         
	// By default it uses the older Contacts.Phones filter URL, where column 0 is the NAME; when
	// the reflection below succeeds, column 0 is the "_id" from PhoneLookup instead.
	Uri phoneLookupUri = Contacts.Phones.CONTENT_FILTER_URL;
    String[] projectionField = new String[] { Contacts.Phones.NAME };

            // prefer the ContactsContract lookup when that class is available
            try {
            	Class contactsContractPhoneLookup = Class.forName("android.provider.ContactsContract$PhoneLookup");
                Field contentFilterUri = contactsContractPhoneLookup.getField("CONTENT_FILTER_URI");
                // CONTENT_FILTER_URI is static, so the argument passed to Field.get is ignored.
                phoneLookupUri  = (Uri) contentFilterUri.get(phoneLookupUri);
                projectionField = new String[] { "_id" };
            } catch (Exception e) {                 
                 
            }           
     
     
    Uri personUri = Uri.withAppendedPath(phoneLookupUri, Uri.encode(number));

    Cursor cur = context.getContentResolver().query(personUri,
                    projectionField, null, null, null);

    if (cur.moveToFirst()) {
    	matchedContactIds.add(cur.getString(0));
    }

    cur.close();
    }catch(Exception ex){
    	
    	Log.i(logTag, "contactId : "+ex.getLocalizedMessage());
    }
}

	@Override
	public void release() {
		
	}

	@Override
	public void close() {
		
	}

	/**
	 * Sets the same shared fields and starts a sync, as getContacts does, then for "MoSIP"
	 * rebuilds contactRows from device contacts with id, name and number keys. The image flag is
	 * added later by ListUpdateTask; for any other type the previous rows are returned unchanged.
	 */
	@Override
	public ArrayList<HashMap<String, String>> getContactRows(Context actx,
			String atype) {
		context = actx;
		dbHelper = new ContactDatabase(actx);
		settings = new SettingsStore(actx);
		new ContactSyncTask(actx).execute();
		if (atype.equalsIgnoreCase("MoSIP")) {
			contactRows.clear();
			for (ContactItem item : DeviceContactProvider.getInstance().getContacts(actx, "Native")) {
				HashMap<String, String> row = new HashMap<String, String>();
				row.put(CONTACT_ID_VIEW_KEY, item.getContactId());
				row.put(NAME_VIEW_KEY, item.getName());
				row.put(NUMBER_VIEW_KEY, item.getNumber());
				contactRows.add(row);
			}
		}
		return contactRows;
	}

	
	
}
