/*
 * Shows one feed item's HTML in a WebView and lets the user act on it on the blog site: open its
 * comments, view it in a browser, like it, comment on it, repost it, share its link or add its
 * author as a friend. onCreate copies the item HTML, link, request URL and session values (user
 * id, password, user name, jurl) from the launching Intent into fields. Each action passes these
 * on, either as Intent extras to other activities or as execute() arguments to the nested tasks.
 * The tasks build a Cookie header from the session values, send their request off the main thread
 * and report the outcome with a toast. Two static fields carry the comment draft and a code from
 * the avatar screen between the comment dialog, onActivityResult and the comment task.
 */
package ru.norrenor.develop.lirurssreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.HeaderElement;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.ParseException;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.params.ClientPNames;
import ch.boye.httpclientandroidlib.client.params.CookiePolicy;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;
import ch.boye.httpclientandroidlib.protocol.HTTP;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jsoup.Jsoup;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds the per-item values read in onCreate; every button and menu handler reads these fields, so
 * they must be set before any click arrives.
 */
public class WebviewActivity extends Activity {

	
	
	/**
	 * Name of the private SharedPreferences file that stores the AddTag switch and the value saved
	 * by GetJidFromFoaf.
	 */
	public static final String LIRU_PREF = "LIRU_pref";
	/**
	 * Comment draft kept across the trip to the avatar screen; it is static, so the text survives
	 * the dialog being dismissed and refills the EditText the next time commentclick runs.
	 */
	static String message;
	/**
	 * Code returned by ChangeAvatar through onActivityResult; it is static because
	 * MyAsyncTaskPostComment is a static nested class and reads it directly when building the
	 * form.
	 */
	static String ac;
	/**
	 * Full HTML of the item; it is both shown in the WebView and reused as the body of a repost.
	 */
	String repost_message;
	String link;
	String bbuserid;
	String bbpassword;
	String bbusername;
	String jurl;
	/**
	 * Comments-page URL whose text after the fixed prefix holds the journal id and post id, parsed
	 * by the like and comment tasks.
	 */
	String requestURL;
	
    /**
     * Obtains character set of the entity from the charset parameter of its
     * <i>Content-Type</i> header.
     *  
     * @return String The character set, or {@code null} if it cannot be obtained.
     */
  public static String getContentCharSet(final HttpEntity entity) throws ParseException {

    	// A null entity is rejected with IllegalArgumentException rather than reported as a
    	// missing charset; a missing header or parameter gives null instead.
    	if (entity == null) 
	    { throw new IllegalArgumentException("HTTP entity may not be null"); }
    	
		String charset = null;
		if (entity.getContentType() != null) {
	        HeaderElement values[] = entity.getContentType().getElements();
	        if (values.length > 0) {
	            // Only the first header element is checked; for "text/html; charset=windows-1251"
	            // the parameter value "windows-1251" is returned.
	            NameValuePair param = values[0].getParameterByName("charset");
	            if (param != null) {
	                charset = param.getValue();
	            }
	        }
	    }
        return charset;
    }  
	
	
	/**
	 * Passes the item link and the three session values to CommentActivity; jurl is not forwarded
	 * here.
	 */
	public void OpenCommentsClick(View view) {
		Intent mInt = new Intent(this, CommentActivity.class);
		mInt.putExtra("link", link);
		mInt.putExtra("bbuserid", bbuserid);
		mInt.putExtra("bbpassword", bbpassword);
		mInt.putExtra("bbusername", bbusername);
		startActivity(mInt);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webviewlayout);
		Intent mInt = getIntent();
		
		// FullDescr must be present, because replaceAll below is called on it unconditionally.
		repost_message = mInt.getStringExtra("FullDescr");
		link = mInt.getStringExtra("link");
		bbuserid = mInt.getStringExtra("bbuserid");
		bbpassword = mInt.getStringExtra("bbpassword");
		bbusername = mInt.getStringExtra("bbusername");
		jurl = mInt.getStringExtra("jurl");
		requestURL = mInt.getStringExtra("requestURL");
		
        WebView webView = (WebView) findViewById(R.id.webView);
        
        WebSettings ws = webView.getSettings();
        ws.setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);

        String summary =  repost_message.replaceAll("src=\"//", "src=\"http://");
        webView.loadDataWithBaseURL("", summary, "text/html", "UTF-8", "");
	}
	
	private String getHtmlData(String bodyHTML) {
	    String head = "<html><head><style>img{max-width: 100%; width:auto; height: auto;}</style></head><body>";
	    String tail = "</body></html>";
	    return head + bodyHTML + tail;
	}  	
	
	/**
	 * Hands the item link to whatever app handles ACTION_VIEW for it.
	 */
	public void showinbrowserclick (View view)
	{
        Intent webint = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        startActivity(webint);
	}
	
	public void likeclick(View v){
		MyAsyncLike asynctask1 = new MyAsyncLike(WebviewActivity.this);
		
		// Argument order must match MyAsyncLike.doInBackground: requestURL, jurl, user id,
		// password, user name, link.
		asynctask1.execute(requestURL,jurl,bbuserid,bbpassword,bbusername, link);
		
	}
	
	/**
	 * Builds a comment dialog whose two buttons either leave for the avatar screen, keeping the
	 * draft, or send the text right away.
	 */
	public void commentclick (View v)
	{
		String titleStr = getString(R.string.add_comment);
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setTitle(titleStr);
		final EditText input = new EditText(this);
		// Restores any draft saved when the user last went to the avatar screen; null leaves the
		// field empty.
		input.setText(message);
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        input.setSingleLine(false);
        // Suppresses the keyboard's Enter action so Enter inserts a new line in the four-line
        // field.
        input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        input.setLines(4);                                                            
        input.setHint(getString(R.string.text_comment));
        
        
		bld.setView(input);
		
		
		
		// The positive button does not send anything; it saves the typed text in the static draft
		// and opens ChangeAvatar with request code 1, which onActivityResult matches.
		bld.setPositiveButton("upic", new DialogInterface.OnClickListener() {
 			 
 		     public void onClick(DialogInterface dialog, int arg1) {
 		     
 		     Intent upic = new Intent(WebviewActivity.this, ChangeAvatar.class);
 		     upic.putExtra("bbusername", bbusername);
 		     upic.putExtra("bbuserid", bbuserid);
 		     upic.putExtra("bbpassword", bbpassword);
 		     upic.putExtra("jurl", jurl);
		     message = input.getText().toString();
 		     startActivityForResult(upic,1);
 		     
 		} 	 
 		 
 		});		 
    
		
 
		// Sending clears the draft first, so the next dialog opens empty whatever the outcome of
		// the post.
		bld.setNegativeButton("Comment", new DialogInterface.OnClickListener() 
			{
			 public void onClick(DialogInterface dialog, int arg1) 
			 {
				message = "";
				MyAsyncTaskPostComment asynctask1 = new MyAsyncTaskPostComment(WebviewActivity.this); 
			 	
				// Argument order must match MyAsyncTaskPostComment.doInBackground: jurl, user id,
				// password, user name, requestURL, comment text, an empty slot at index 6, link at
				// index 7.
				asynctask1.execute(jurl, bbuserid, bbpassword, bbusername, requestURL, input.getText().toString(), "", link);
			 } 	
		});		
		
		
		bld.show();
            
	}	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without data, such as one from a cancelled screen, leaves the stored code
        // unchanged.
        if(data == null) {return;}
        if(requestCode==1) {
            if(resultCode==RESULT_OK){       
                // The code only replaces ac when the avatar screen answered request 1 with
                // RESULT_OK; the comment task sends it only if it is non-empty.
                String result=data.getStringExtra("ac");
               ac = result;// Входящая строка - код проверки
            }
        }
    } 
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_webview, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Despite the id, this item shares the item link as plain text through a chooser.
		if (id == R.id.action_settings) {
			Intent share = new Intent(Intent.ACTION_SEND);
	        share.setType("text/plain");
	        share.putExtra(Intent.EXTRA_TEXT, link);
	        startActivity(Intent.createChooser(share, "Share via"));
			}
		if (id == R.id.action_repost) 
		{
			// A repost is the item HTML followed by a line break and a link back to the source;
			// the link is inserted without quotes around the href value.
			String repost = repost_message + "<br><a href=" + link + ">" + getString(R.string.source) + "</a>";
			
			Intent fastpost = new Intent(this, fastPost.class);
			fastpost.putExtra("bbusername", bbusername);
			fastpost.putExtra("bbuserid", bbuserid);
			fastpost.putExtra("bbpassword", bbpassword);
			fastpost.putExtra("jurl", jurl);
			fastpost.putExtra("repost_message", repost);
			startActivity(fastpost);
		}
		// Argument order matches MyAsyncAddBuddy.doInBackground, which only uses jurl, the session
		// values and link.
		if (id == R.id.action_addToFriends) 
		{
			MyAsyncAddBuddy asynctask1 = new MyAsyncAddBuddy(WebviewActivity.this);
			asynctask1.execute(requestURL,jurl,bbuserid,bbpassword,bbusername, link);
		}
		

		// The checks are independent ifs, so every item, handled or not, also reaches the
		// superclass handler and its return value.
		return super.onOptionsItemSelected(item);
	}

	
	/**
	 * Sends a like for the post named in requestURL and shows a toast saying whether the request
	 * went out.
	 */
	public static class MyAsyncLike extends CustomAsyncTask <String, Void, String> {
	    public MyAsyncLike(Activity activity) {
	        super(activity);
	    }
		
	    
	    @Override
	    protected String doInBackground(String... params) {
	    			
	        // Initial capacity only; four fields are added.
	        List <NameValuePair> nvps = new ArrayList <NameValuePair> (11);
	        DefaultHttpClient httpclient;
	        HttpPost httppost;
	        UrlEncodedFormEntity ent;
			String jurl = params[1];
			String bbuserid = params[2];
			String bbpassword = params[3];
			String bbusername = params[4];
			String link = params[5];
	        	
				try {
					httpclient = new DefaultHttpClient();
					httpclient.getParams().setParameter(
						    ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);		
			    			    
			    String url = params[0];
			    
			    String m_Blog = "https://www.li.ru/interface/pda/?act=comments&jid=";
			    String m_journalid = "";
			    String m_PostId = "";
			    
	            // A fresh 32-character hex token is made per like by removing the dashes from a
	            // random UUID.
	            String tok = UUID.randomUUID().toString().replace("-", "");
	            
			 // After the prefix is removed, the journal id is the text before the first "&", so
			 // the URL must contain "&" there or substring throws and the task ends without the
			 // two catches below running.
			 url = url.replace(m_Blog, "");
			 m_journalid = url.substring(0, url.indexOf("&"));
			 // The journal id is blanked when it is empty, "null" or the user's own id, and only
			 // if the link does not contain the user name; with id "42" equal to bbuserid and a
			 // link without the name, journalid becomes "".
			 if ((m_journalid.equals("")||m_journalid.equals("null")||m_journalid.equals(bbuserid))&&(!link.contains(bbusername)))
				 m_journalid = "";
			 // The post id starts at the first "&" and drops that character plus the next four;
			 // for the remainder "12345&abcd=678" journalid is "12345" and jpostid is "678".
			 m_PostId = url.substring(url.indexOf("&"), url.length());
			 m_PostId = m_PostId.substring(5, m_PostId.length());
	            nvps.add(new BasicNameValuePair("action", "like"));
	            nvps.add(new BasicNameValuePair("tok", tok));
	            nvps.add(new BasicNameValuePair("journalid", m_journalid));
	            nvps.add(new BasicNameValuePair("jpostid", m_PostId));	        
			    
			    // The form body is encoded as Cp1251 even though the Content-type header below
			    // declares UTF-8.
			    ent = new UrlEncodedFormEntity(nvps,"Cp1251"); 
			    
				httppost = new HttpPost("https://www.liveinternet.ru/journal_proc.php");
				
				// Authentication is carried only in this hand-built Cookie header made from the
				// session values passed in.
				httppost.addHeader( "Cookie","li-plug_top=closed; " + "chbx=guest; " +
						  						  "jurl=" + jurl +"; "
											    + "ucss=normal; "
											    + "bbuserid=" + bbuserid +"; "
											    + "bbpassword=" + bbpassword +"; "
											    + "bbusername=" +bbusername); 
			    httppost.addHeader( "Content-type", "application/x-www-form-urlencoded;charset=UTF-8" );
			    httppost.addHeader( "Referer", "Android_Device");
			    httppost.addHeader( "Accept-Encoding", "gzip,deflate,sdcn");
			    httppost.addHeader( "Accept-Language", "ru,en;q=0.8");
			    httppost.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 5.1)");


			    httppost.setEntity(ent);
				
				// The response is not read, so any completed request counts as success and returns
				// the link; only the two caught exceptions yield null.
				httpclient.execute(httppost);
				return link;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	            return null;
	    }
	    @Override
	    protected void onPreExecute() {
	            super.onPreExecute();
	    }
	   protected void onProgressUpdate(Integer... progress) {
	           
	    }           
	    @Override
	    protected void onPostExecute(String result) {
	            if (mActivity != null) {
	    	    	// Null from doInBackground means the request failed; no toast is shown while
	    	    	// the task has no activity.
	    	    	Toast.makeText(mActivity, result == null ? "Like not sended" : "Like sended", Toast.LENGTH_LONG).show();
	            }
	    }
	   
	    @Override
	    protected void onActivityAttached() {
	    }       
	   
	    @Override
	    protected void onActivityDetached() {
	    }       
	    
	}
	
	
	/**
	 * Downloads an XML profile document, takes the first nick and the first image resource, and
	 * saves them joined by "%" in preferences under "jidpid".
	 */
	public static class GetJidFromFoaf extends CustomAsyncTask <String, Void, String> {
	    
		int myOrient;
		
		public GetJidFromFoaf(WebviewActivity activity) {
	        super(activity);
	    }


		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        
	            showProgressDialog();
	    }
		private ProgressDialog mProgress;

	    @Override
	    protected void onActivityDetached() {
	            // The dialog belongs to the departing activity, so it is dismissed and dropped;
	            // onActivityAttached builds a new one.
	            if (mProgress != null) {
	                    mProgress.dismiss();
	                    mProgress = null;
	            }
	    }       

	    @Override
	    protected void onActivityAttached() {
	            //Cоздаем заново диалог привязываем его к новой Activity
	    	if (getStatus() == Status.RUNNING) showProgressDialog();
	    
	    }       
	    
	    private void showProgressDialog() {
	        mProgress = new ProgressDialog(mActivity);
	        
	        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        mProgress.setMessage(mActivity.getString(R.string.foafwait));
	        mProgress.setCancelable(true);
	        mProgress.setCanceledOnTouchOutside(false);
	        // Cancelling the dialog, for example with the back key, cancels the task with
	        // interruption; touches outside do not cancel it.
	        mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                @Override
	                public void onCancel(DialogInterface dialog) {
	                        GetJidFromFoaf.this.cancel(true);
	                }
	        });
	        mProgress.show();
	        // Re-applies the last reported progress so a dialog rebuilt after reattachment does
	        // not start from zero.
	        mProgress.setProgress(mCurrProgress);
	    }
	    private int mCurrProgress;

	    @Override
	    protected void onPostExecute(String result) {
	            // The value is saved only when an activity is attached; otherwise the result is
	            // dropped.
	            if (mActivity != null) {
	                    mProgress.dismiss();
	                    Log.d("myLogs", result);
	                    SharedPreferences sp = mActivity.getSharedPreferences(LIRU_PREF, MODE_PRIVATE);
	                    // commit() writes the preference synchronously on the calling thread.
	                    sp.edit().putString("jidpid", result).commit();
	            }
	    }

	    protected void onProgressUpdate(Integer... values) {
	            mCurrProgress = values[0];
	            if (mActivity != null) {
	                    mProgress.setProgress(mCurrProgress);
	            }
	    }           
	    
	    
	    @Override
	    protected String doInBackground(String... params) {
	    	URL foafURL = null;
	        NodeList nl;
	        int intItem=0;
	    	
            try {
				foafURL = new URL(params[0]);
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities of the downloaded document
				try {
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					// features not supported by this parser
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
		        Document doc = db.parse(foafURL.openStream());
		        
		        nl      = doc.getElementsByTagName("foaf:nick");
		        intItem = 0;
		        
		        // Only the first foaf:nick element is read.
		        String mNick = nl.item(intItem).getTextContent();
		            
		        nl = doc.getElementsByTagName("foaf:img");
		        intItem = 0;
		        
		        Node node = nl.item(intItem);
		        NamedNodeMap map = node.getAttributes();
		        // The image resource comes from the rdf:resource attribute of the first foaf:img
		        // element; when the attribute is absent the second part becomes "".
		        Node idNode = map.getNamedItem("rdf:resource");

		        String strD;		        
		        if (idNode!=null)
		        {
		            strD = idNode.getNodeValue();
		        }
		        else strD="";
		        
		        Log.d("myLogs", mNick +"|" + strD);
		        return mNick + "%" + strD;
		        
		        
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
        	// Any caught failure gives "", which onPostExecute still stores, replacing any earlier
        	// value.
        	return "";
	    }           
	    
	}	
	

	/**
	 * Posts a comment on the post named in requestURL and reports one of three outcomes: sent,
	 * empty or failed.
	 */
	public static class MyAsyncTaskPostComment extends CustomAsyncTask <String, Void,  String>
	{
	    public MyAsyncTaskPostComment(Activity activity) {
	        super(activity);
	    }
	    
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
            showProgressDialog();
    			}
			private ProgressDialog mProgress;
		/**
		 * Same dialog lifecycle as GetJidFromFoaf: dismissed on detach and rebuilt on attach while
		 * the task is running.
		 */
		@Override
	    protected void onActivityDetached() {
	            if (mProgress != null) {
	                    mProgress.dismiss();
	                    mProgress = null;
	            }
	    }       
		@Override
	    protected void onActivityAttached() {
	            //Cоздаем заново диалог привязываем его к новой Activity
	    	if (getStatus() == Status.RUNNING) showProgressDialog();
	    
	    }       
	    private void showProgressDialog() {
	        mProgress = new ProgressDialog(mActivity);
	        
	        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        mProgress.setMessage(mActivity.getString(R.string.post_comment));
	        mProgress.setCancelable(true);
	        mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                @Override
	                public void onCancel(DialogInterface dialog) {
	                        MyAsyncTaskPostComment.this.cancel(true);
	                }
	        });
	        mProgress.show();
	        mProgress.setProgress(mCurrProgress);
	    }
	    private int mCurrProgress;		
		
		
	    @Override
	    protected void onPostExecute(String result) {
	            if (mActivity != null) {
	                    mProgress.dismiss();
		            // doInBackground returns null on a network error, "" when the comment was
		            // empty and the comment text after sending, which map to the three toasts.
		            if (result == null)
		            	Toast.makeText(mActivity, R.string.send_failed, Toast.LENGTH_LONG).show();
		            else if (result.isEmpty()){
		            	Toast.makeText(mActivity, "Empty comment, not sended", Toast.LENGTH_LONG).show();
	            		}else
		            Toast.makeText(mActivity,
		            		mActivity.getString(R.string.checkit), Toast.LENGTH_LONG).show();

	                    }
	    }
	   /**
	    * The stored progress is re-applied when a rebuilt dialog is shown.
	    */
	   protected void onProgressUpdate(Integer... values) {
	           mCurrProgress = values[0];
	           if (mActivity != null) {
	        	   mProgress.setProgress(mCurrProgress);
	           }
	    }           
		
		protected String getJid(String pURL_J, String pjurl,String pbbuserid,String pbbpassword,String pbbusername) {
			String mURL = pURL_J + "rss"; 
		    DefaultHttpClient httpclient = new DefaultHttpClient();
	        
	            httpclient.getParams().setParameter(
	                    ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
	            
	            HttpGet httpget = new HttpGet(mURL); 
	            httpget.addHeader( "Cookie","chbx=guest; " +

	            									   "jurl=" + pjurl +"; "
												    + "ucss=normal; "
												    + "bbuserid=" + pbbuserid +"; "
												    + "bbpassword=" + pbbpassword +"; "
												    + "bbusername=" + pbbusername); 
				
				StringBuilder sb = new StringBuilder();
				HttpResponse response;
				try {
					response = httpclient.execute(httpget);

	      
					// The response body is decoded with the charset from its Content-Type, falling
					// back to ISO-8859-1 when none is given.
					String charset = getContentCharSet(response.getEntity());
					if (charset == null){charset = HTTP.ISO_8859_1;}
					   BufferedReader reader;
						reader = new BufferedReader(
						        new InputStreamReader(response.getEntity().getContent(), charset));

					   
					    for (String line = null; (line = reader.readLine()) != null;) {
       					    sb.append(line);
					    }
					    
		            org.jsoup.nodes.Document doc = Jsoup.parse(sb.toString());
		            
		            	doc.select("url").first().text();
		            	return "";
	           
				} catch (IOException e) {
				
					e.printStackTrace();
				} 			
				
			return "";
		}		
		

		@Override
		protected String doInBackground(String... params) {
			
			DefaultHttpClient httpclient;
			String jurl = params[0];
			String bbuserid = params[1];
			String bbpassword = params[2];
			String bbusername = params[3];
			String requestURL = params[4];
			String comment = params[5];
			// Index 6 of the arguments is skipped; link comes from index 7.
			String link = params[7];
            String m_journalid = "";
            String Blog = "https://www.li.ru/interface/pda/?act=comments&jid=";
            String PostId;
		    List <NameValuePair> nvps = new ArrayList <NameValuePair> (9);
		    
            requestURL = requestURL.replace(Blog, "");
            // Journal id and post id are parsed as in MyAsyncLike, with the same "&" precondition
            // and the same blanking rule.
            m_journalid = requestURL.substring(0, requestURL.indexOf("&"));
            
            if ((m_journalid.equals("")||m_journalid.equals("null")||m_journalid.equals(bbuserid))&&(!link.contains(bbusername)))
            							m_journalid = "";
            PostId = requestURL.substring(requestURL.indexOf("&"), requestURL.length());
            PostId = PostId.substring(5, PostId.length());			
			
			    try {
					httpclient = new DefaultHttpClient();
					
					httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
		            nvps.add(new BasicNameValuePair("journalid", m_journalid));
		            nvps.add(new BasicNameValuePair("jpostid", PostId));
		            nvps.add(new BasicNameValuePair("jcommid", "0"));
		            nvps.add(new BasicNameValuePair("commentsubscribe", "yes"));
		            nvps.add(new BasicNameValuePair("isshow", "0"));
		            nvps.add(new BasicNameValuePair("dopostlink", "0"));
		            nvps.add(new BasicNameValuePair("dolike", "0"));
		            nvps.add(new BasicNameValuePair("parseurl", "yes"));
		            // The code from the avatar screen is added as field "ac" only when it is set
		            // and non-empty.
		            if (ac!=null)
		            	if (!ac.isEmpty()) nvps.add(new BasicNameValuePair("ac", ac));
		            nvps.add(new BasicNameValuePair("close_level", "0"));
		            
		            String messstr = "";
					   SharedPreferences sp = mActivity.getSharedPreferences(LIRU_PREF, MODE_PRIVATE);

		            // AddTag defaults to "1", so unless the user turned it off, a right-aligned
		            // scrolling signature linking to the app's store page is appended to the
		            // comment HTML.
		            if(sp.getString("AddTag","1").equals("1")){
		            	 messstr = comment + "<div style=\"TEXT-ALIGN: right\"><a href=\"https://play.google.com/store/apps/details?id=ru.norrenor.develop.lirurssreader\" "
		            			+ "target=\"_blank\" title=\"" + mActivity.getString(R.string.commenttext) + "\"><marquee px=\"px\" scrollamount=\"1\" scrolldelay=\"75\" style=\"FILTER: alpha(opacity=75, style=3)\" "
		            			+ "width=\"50\"><font face=\"Verdana\" size=\"1\" style=\"CURSOR: hand\">"+ mActivity.getString(R.string.programname) + "</font></marquee></a></div>";
		            }else messstr = comment;
		            
		            nvps.add(new BasicNameValuePair("message", messstr));
		            
		            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nvps,"Cp1251"); 
					HttpPost httppost = new HttpPost("https://www.liveinternet.ru/journal_addcomment.php?action=newcomment&doajax=1");
					
					httppost.addHeader( "Cookie","li-plug_top=closed; " + "chbx=guest; " +
											  "jurl=" + jurl +"; "
										    + "ucss=normal; "
										    + "bbuserid=" + bbuserid +"; "
										    + "bbpassword=" + bbpassword +"; "
										    + "bbusername=" +bbusername); 
				    httppost.addHeader( "Content-type", "application/x-www-form-urlencoded" );
				    httppost.addHeader( "Referer", "http://www.liveinternet.ru/users/" + bbusername + "/blog/");
				    httppost.addHeader( "Accept-Encoding", "gzip,deflate,sdcn");
				    httppost.addHeader( "Accept-Language", "ru,en;q=0.8");
				    httppost.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 5.1)");


				    httppost.setEntity(ent);
				    
					// An empty comment is never sent and returns "" without a request; the
					// signature is not counted, since the check uses the raw text.
					if (!params[5].isEmpty())
					{		
						httpclient.execute(httppost);
					}			
					else return "";
							
						 
				
		  
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} 	
				
			// Returning the comment text tells onPostExecute the request was made; the response
			// itself is not inspected.
			return params[5];
		}
		         
	    
	}
	/**
	 * Sends a GET that adds the author of the current item to the user's buddy list and toasts the
	 * result.
	 */
	public static class MyAsyncAddBuddy extends CustomAsyncTask <String, Void, String> {

	    
        @Override
		protected void onPreExecute() {
            super.onPreExecute();
    }


        public MyAsyncAddBuddy(WebviewActivity activity) {
            super(activity);
        }

        @Override
        protected String doInBackground(String... params)
        {
		    DefaultHttpClient httpclient;

        	try {
			        	
				httpclient = new DefaultHttpClient();
	            httpclient.getParams().setParameter(
            			ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
	            
			    String requestURL = params[0];
			    String jurl = params[1];
			    String bbuserid = params[2];
			    String bbpassword = params[3];
			    String bbusername = params[4];
			    String link = params[5];

                String postedurl; //Кому посйлается
                
                String linkparsed[] = link.split("/");
                postedurl = linkparsed[linkparsed.length-2];
                // Both the target's id and the user's own id travel as query parameters, while the
                // session goes in the Cookie header.
                postedurl = "https://www.liveinternet.ru/member2.php?action=addlist&userlist=buddy&userid="+postedurl+"&userownid=" + bbuserid;
			    
	            HttpGet httpget = new HttpGet(postedurl); 
				httpget.addHeader( "Cookie","chbx=guest; " +

							  "jurl=" + jurl +"; "
						    + "ucss=normal; "
						    + "bbuserid=" + bbuserid +"; "
						    + "bbpassword=" + bbpassword +"; "
						    + "bbusername=" + bbusername); 

				
				// As in the like task, only a thrown exception counts as failure; any response
				// returns the link for the success toast.
				httpclient.execute(httpget);
				return link;
				
			} catch (ClientProtocolException e) {
				e.printStackTrace();
	        } catch (IOException e) {
				e.printStackTrace();
			} 
			return null;
        }

            
	    @Override
	    protected void onPostExecute(String link) {
	            // The toast names the whole link rather than the parsed user id.
	            if (mActivity != null)
	            Toast.makeText(mActivity, link == null ? "Buddy not added" : "Buddy " + link + " added", Toast.LENGTH_LONG).show();
	    }
	   protected void onProgressUpdate(Integer... values) {
	           
	    }           
		
	    @Override
	    protected void onActivityAttached() {
	    }       
	   
	    @Override
	    protected void onActivityDetached() {
	    }       
		
	}
	
}
