/*
 * Talks to a course server over HTTPS on behalf of a student: it gets a login token, lists
 * courses, sections and activities, downloads exercise descriptions and saved files, uploads
 * solutions, starts evaluation and returns grades and course-timer data. Every call goes through
 * generatePostArgs, which adds the token and function name, and then through postJsonRequest or
 * postJsonArrayRequest, which form-encode the arguments, POST them and parse the JSON reply. The
 * token from login must be passed into every later call, and fetchUserid supplies the user id that
 * several calls need. submit saves files first, then asks for evaluation. The result arrives
 * either in that reply or later over a TLS WebSocket, and is reported through a
 * SubmissionProgressHandler.
 */
package com.ixrilor.eclipse;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class VPLExerciseProxy {
    /**
     * Shared sink for log lines (add_log) and user-facing error dialogs (showError) used by every
     * method below.
     */
    ExerciseView Exercise=new ExerciseView();
	private final String baseUrl;
	private final String webServiceUrl;
	
	public VPLExerciseProxy(final String baseUrl) {
		this.baseUrl = baseUrl;
		// All function calls except login go to this one REST endpoint; the function is chosen by
		// the wsfunction argument, not by the path.
		this.webServiceUrl = this.baseUrl + "/webservice/rest/server.php";
	}
	
	/**
	 * Returns a three-slot array: [0] the token or null, [1] the server's "error" text or null,
	 * [2] the exception message if the request itself failed. A network or parse failure lands in
	 * slot 2 as "Could not connect to the server", because postJsonRequest wraps every failure in
	 * that RuntimeException.
	 */
	public  String[] login(final String username, final String password) {
		// Initialize things
		String ixrilorToken = null;
		String error=null;
		String arr[]=new String[3];
		
		// Prepare request args
		final Map<String, String> postArgs = new HashMap<String, String>();
		postArgs.put("service", "moodle_mobile_app");
		postArgs.put("username", username);
		postArgs.put("password", password);
		
		try {
			final JSONObject ixrilorTokenObj = this.postJsonRequest(this.baseUrl + "/login/token.php", postArgs);
			// checkForException only logs and shows a dialog; it does not throw, so the token and
			// error fields are still read.
			checkForException(ixrilorTokenObj);
			ixrilorToken = (String) ixrilorTokenObj.get("token");
			error=(String)ixrilorTokenObj.get("error");
		} catch (Exception e) {
			Exercise.add_log("Exception "+e);
			arr[2]=e.getMessage();
		}
		arr[0]=ixrilorToken;
		arr[1]=error;

		return arr;
	}

    /**
     * Probes the token by calling the endpoint with an empty function name. Only an
     * "invalidparameter" errorcode counts as valid, meaning the token passed and only the function
     * was rejected. "invalidtoken", any other errorcode, a reply with no errorcode, and any
     * exception all give false.
     */
    public boolean validate_token(String user_token){
        final Map<String, String> postArgs = this.generatePostArgs(user_token,""); 
        JSONObject result=null;
		String errorcode="";
        try
        {
            result=this.postJsonRequest(this.webServiceUrl, postArgs);
            System.out.println(result);
			        if(result.containsKey("errorcode")){
			        errorcode=(String)result.get("errorcode");
			        if(errorcode.equals("invalidtoken")){
			        	return false;
			        }else if(errorcode.equals("invalidparameter")){
			        	return true;
			        }else{
			        	return false;
			        }
            }else{
                return false;
        }
        }catch(Exception e)
        {
        	System.out.println(result);
            return false;
        }
    }
	
	/**
	 * Reads the numeric "userid" from the site-info reply; toString then parseInt accepts both
	 * Long and String JSON values.
	 */
	public int fetchUserid(final String ixrilorToken) {
		// Prepare params
		final Map<String, String> postArgs = this.generatePostArgs(ixrilorToken, "core_webservice_get_site_info");
		//post the data
		final JSONObject siteObject = this.postJsonRequest(this.webServiceUrl,
						postArgs);
		checkForException(siteObject);
        int userid=Integer.parseInt(siteObject.get("userid").toString());
        return userid;
	}
    /**
     * Key 0 is reserved for the "Select Course" placeholder, so a course whose id is 0 would
     * replace it. Courses with the same id keep the last name read. HashMap does not keep the
     * server's order.
     */
    public Map<Integer, String> fetchCourses(final String ixrilorToken,int userid) {
        final Map<Integer, String> courseList = new HashMap<Integer, String>();
		// Prepare params
		final Map<String, String> postArgs = this.generatePostArgs(ixrilorToken, "core_enrol_get_users_courses");
        postArgs.put("userid",String.valueOf(userid));
        final JSONArray  courseObj= this.postJsonArrayRequest(this.webServiceUrl,
						postArgs);
        courseList.put(0, "Select Course");
        // Array entries that are not JSON objects are skipped silently.
        for(int j = 0; j < courseObj.size(); ++j){
			if(courseObj.get(j) instanceof JSONObject) 
            {
                JSONObject list= (JSONObject) courseObj.get(j);
                checkForException(list);
                    
                    // Add the course to the map
                    courseList.put(Integer.parseInt(list.get("id").toString()),(String) list.get("fullname"));
    
            }         
        }
		return courseList;
	}
    /**
     * Activities are keyed by course-module id (cmid), the same id that fetchInfo, submit and
     * fetchGrade take.
     */
    public Map<Integer, String> fetchActivities(final String ixrilorToken,int courseid,int userid) {
        final Map<Integer, String> activitiesList = new HashMap<Integer, String>();
		// Prepare params
		final Map<String, String> postArgs = this.generatePostArgs(ixrilorToken, "mod_vpl_activity_list");
        postArgs.put("courseid", String.valueOf(courseid));
        postArgs.put("userid",String.valueOf(userid));
        final JSONArray  activitiesObj= this.postJsonArrayRequest(this.webServiceUrl,
						postArgs);
        activitiesList.put(0, "Select Program");
        for(int j = 0; j < activitiesObj.size(); ++j){
			if(activitiesObj.get(j) instanceof JSONObject) 
            {
                JSONObject list= (JSONObject) activitiesObj.get(j);
                checkForException(list);
                    
                    // Add the activity to the map
                    activitiesList.put(Integer.parseInt(list.get("cmid").toString()),(String) list.get("name"));
    
            }         
        }
		return activitiesList;
	}
    /**
     * Returns [grade, testcase] exactly as the server sends them; either slot is null when the key
     * is absent.
     */
    public String[] fetchGrade(final String ixrilorToken,final int courseid,final int userid,final int cmid) {
     	
		// Prepare params
		final Map<String, String> postArgs = this.generatePostArgs(ixrilorToken, "mod_vpl_get_score");
        String[] arr=new String[2];

        postArgs.put("courseid",String.valueOf(courseid));
        postArgs.put("userid",String.valueOf(userid));
        postArgs.put("cmid",String.valueOf(cmid));
        
        final JSONObject  gradeobj= this.postJsonRequest(this.webServiceUrl,postArgs);
        
        // Grade and test case result
        arr[0]=(String) gradeobj.get("grade"); 
        arr[1]=(String) gradeobj.get("testcase"); 

        return arr ;
	}
    /**
     * Maps each cmid to its numeric completion "state" from the "statuses" array; a duplicate cmid
     * keeps the last state.
     */
    public Map<Integer,Integer> fetchCompleted(final String ixrilorToken,int courseid,int userid) {
        final Map<Integer,Integer> completedactivity = new HashMap<Integer,Integer>();
		// Prepare params
		 final Map<String, String> postArgs = this.generatePostArgs(ixrilorToken, "core_completion_get_activities_completion_status");
        postArgs.put("courseid",String.valueOf(courseid));
        postArgs.put("userid", String.valueOf(userid));
        final JSONObject  activitiesObj= this.postJsonRequest(this.webServiceUrl, postArgs);
        JSONArray obj= (JSONArray) activitiesObj.get("statuses");
        // The raw iterator is cast to JSONObject elements; a non-object entry in "statuses" fails
        // with ClassCastException when it is read.
        Iterator<JSONObject> itr=obj.iterator();
        JSONObject status;
        while(itr.hasNext())
        {
            status=itr.next();
            completedactivity.put(Integer.parseInt(status.get("cmid").toString()),Integer.parseInt(status.get("state").toString()));
        }
        return completedactivity;
     }
    
	/**
	 * Builds an ExerciseInfo from the mod_vpl_info reply, or returns null when the numeric fields
	 * cannot be read, so callers must handle null.
	 */
	public ExerciseInfo fetchInfo(final String ixrilorToken,final int cmid) {
		//Prepare params
		final Map<String, String> postArgs = this.generatePostArgs(ixrilorToken, "mod_vpl_info");
		postArgs.put("id", String.valueOf(cmid));
		//post data
		final JSONObject json = this.postJsonRequest(this.webServiceUrl, postArgs);
		checkForException(json);
		// LinkedHashMap keeps the required files in server order. A repeated name keeps its first
		// position and takes the last data.
		final Map<String, String> requestedFiles = new LinkedHashMap<String, String>();
		// When "reqfiles" is missing or not a list, the map stays empty rather than failing.
		if (json.get("reqfiles") instanceof List<?>) {
			for(Object item:(List<?>)json.get("reqfiles")) {
				final JSONObject file = (JSONObject) item;
				final String name = (String) file.get("name");
				final String data = (String) file.get("data");
				requestedFiles.put(name, data);
			}
		}
        try{
		// reqpassword is true only for a numeric 1. A missing maxfiles or maxexetime throws while
		// unboxing and falls into the catch below.
		return new ExerciseInfo((String) json.get("name"),
				(String) json.get("shortdescription"),
				(String) json.get("intro"),
				(json.get("reqpassword") instanceof Number && ((Number) json.get("reqpassword")).intValue() == 1), //Boolean conversion
				((Number) json.get("maxfiles")).intValue(), //Integer conversion
				((Number) json.get("maxexetime")).intValue(), //Integer conversion
				requestedFiles);
        }catch(Exception e){
            Exercise.add_log("Issue in fetching the Activity Info maxexetime ");
            Exercise.showError("Issue in fetching the Activity Info maxexetime");
            return null;
        }
	}
    /**
     * Uploads every entry of files as files[0], files[1], … in map iteration order. Each name
     * loses one leading slash ("/src/A.java" becomes "src/A.java") and null content is sent as an
     * empty string.
     */
    private boolean saveFiles(final Map<String, String> files,final String ixrilorToken,final Integer cmid,final SubmissionProgressHandler progressHandler){
                // Prepare params
        final Map<String, String> postArgs = this.generatePostArgs(ixrilorToken, "mod_vpl_save");
        postArgs.put("id", String.valueOf(cmid));
        int i=0;
        for (Map.Entry<String, String> entry : files.entrySet()) {
            String filename=entry.getKey();
            if(filename.startsWith("/"))
            {
                filename=filename.substring(1);
            }
            if(entry.getValue()!=null){
            postArgs.put(String.format("files[%d][name]",i),filename);
            postArgs.put(String.format("files[%d][data]",i),entry.getValue());
            }else{
                postArgs.put(String.format("files[%d][name]",i),filename);
                postArgs.put(String.format("files[%d][data]",i),"");  
            }
            i++;
            

        }
        try
        {
            final JSONObject  response=this.postJsonRequest(this.webServiceUrl, postArgs);
            System.out.println(response);
            // A non-null reply without "exception" returns true with no progress message; only a
            // null parse result reports "Files Saved".
            if(response!=null){
            if(response.containsKey("exception")){
                String message=(String)response.get("message");
                Exercise.add_log("Exception cant save, response is " +response );
                progressHandler.onProgress("Files not saved :---> " +message);
                return false;
            
            }else{
   
                    return true;
                    
                }
            }else{
                progressHandler.onProgress("Files Saved");
                return true;
            }
            
        }
        catch(Exception e)
        {
                progressHandler.onProgress("Files not saved ------> <br> "+e);
                Exercise.add_log("Exception cant save the JFile "+e);
            return false;
                
        }
    } 
    /**
     * Uploads only the files that match a required name, in the order of the reqfile set. Matching
     * is by the whole relative path or by its last segment. For example, required "Main.java" with
     * file "/src/Main.java" strips to "src/Main.java", fails the full match, splits to
     * "Main.java", matches, and is sent as files[0][name]=Main.java.
     */
    private boolean saveJFiles(final Map<String, String> files,final String ixrilorToken,final Integer cmid,Set<String> reqfile,final SubmissionProgressHandler progressHandler){
                        // Prepare params
        final Map<String, String> postArgs = this.generatePostArgs(ixrilorToken, "mod_vpl_save");
        postArgs.put("id", String.valueOf(cmid));
        int i=0;
        // Each (required name, file) pair that matches adds its own entry, so two files with the
        // same last segment are both sent under that one name. The index i advances only on a
        // match.
        for(String requiredFile:reqfile){
               for (Map.Entry<String, String> entry : files.entrySet()) {
            String filename=entry.getKey();
            if(filename.startsWith("/"))
            {
                filename=filename.substring(1);
            }
                if(filename .equals(requiredFile)){
                                            
                    postArgs.put(String.format("files[%d][name]",i),filename);
                    if(entry.getValue()!=null){
                    postArgs.put(String.format("files[%d][data]",i),entry.getValue());
                        }else{
                        postArgs.put(String.format("files[%d][data]",i),"");  
                    }
                    i++;
                }else{
                // Runs only when the full path differs; the name sent is the bare last segment,
                // not the path.
                String[] separated = filename.split("/");
                    if(separated[separated.length-1] .equals(requiredFile)){
                        postArgs.put(String.format("files[%d][name]",i),separated[separated.length-1]);
                     if(entry.getValue()!=null){   
                        postArgs.put(String.format("files[%d][data]",i),entry.getValue());
                        }else{
                            postArgs.put(String.format("files[%d][data]",i),"");  
                        }
                        i++;        
                      
                        
                }

                }
            
            
            

        }
        }
        try
        {
            final JSONObject  response=this.postJsonRequest(this.webServiceUrl, postArgs);
            System.out.println(response);
            if(response!=null){
            if(response.containsKey("exception")){
                Exercise.add_log("Exception cant save the JFile "+response);
                String message=(String)response.get("message");
                String errorcode=(String) response.get("errorcode");
                // The server answers "invalidparameter" when the upload does not fit the
                // activity's required files, so that case gets its own hint.
                if("invalidparameter".equals(errorcode)){
                    progressHandler.onProgress("Files not saved <br> Check whether the all required files added with your submission");
                    return false;
                }
                progressHandler.onProgress("Response Message " +message);
                return false;
            }else{

                return true;
                    
                }
            }else{
                progressHandler.onProgress("Files Saved");
                return true;
            }
            
        }
        catch(Exception e)  
        {
            progressHandler.onProgress("Files not saved ------> <br> "+e);
            Exercise.add_log("Exception cant save the JFile "+e);
            return false;           
        }
    } 
	/**
	 * Saves with saveJFiles when the activity lists required files, otherwise with saveFiles, and
	 * evaluates only after a successful save. A true return means evaluation was started or
	 * answered, not that a result was delivered: with a monitor URL the result comes later through
	 * progressHandler.onResult.
	 */
	public boolean submit(final Map<String, String> files,final String ixrilorToken, final  Integer cmid,final String projecttype,final Set<String> reqfile,Integer userid,int maxexetime,final SubmissionProgressHandler progressHandler) {
	    boolean saved=false;
        if(reqfile.size()!=0)
        {   
            saved =saveJFiles(files,ixrilorToken,cmid,reqfile,progressHandler);
                    }else{
        saved =saveFiles(files,ixrilorToken,cmid,progressHandler);

                    }
        if(saved){
            final Map<String, String> postArgs = this.generatePostArgs(ixrilorToken, "mod_vpl_evaluate");
            postArgs.put("id", String.valueOf(cmid));
            // Post the request and read the response
            progressHandler.onProgress("Solution saved. <br> Evaluating...");
            JSONObject evalResult = this.postJsonRequest(this.webServiceUrl, postArgs);
            Exercise.add_log("Evaluation Response -->"+evalResult);
            if(evalResult!=null){
                // A server-side exception in the evaluate reply is reported as progress text and
                // ends the submission as failed.
                if(evalResult.containsKey("exception")){
                    String error=(String)evalResult.get("message");
                    Exercise.add_log("Exception cant save the JFile "+error);
                    progressHandler.onProgress(error);
                    return false;
                }   
            }

            // An inline "evaluation" string means the server finished at once; otherwise the reply
            // carries a monitorURL to follow over WebSocket.
            final String eval_result = (String) evalResult.get("evaluation");
            if(eval_result != null)
            {
                Exercise.add_log("Evaluation Result -->"+evalResult);
                progressHandler.onProgress("Evaluating...");
                progressHandler.onResult(this.evaluationResult(eval_result,evalResult));

            }
            else
            {
                final String monitorUrl = (String) evalResult.get("monitorURL");
                String password = null;
                // The first run of 14 digits in the monitor URL becomes the password later sent
                // with mod_vpl_get_result. In ".../12345678901234/..." that run is the whole
                // value; a longer digit run gives its first 14 digits. With no match the password
                // stays null.
                final Pattern pattern = Pattern.compile("[0-9]{14}");
                final Matcher matcher = pattern.matcher(monitorUrl);
                Exercise.add_log("Monitor Url is ---->"+monitorUrl);

                if(matcher.find())
                {
                    password = matcher.group(0);
                }
                progressHandler.onProgress("Evaluating...");
                Exercise.add_log("Updated Monitor Url ---> "+monitorUrl);
                // Start-up web socket and perform evaluation
                this.monitorEvaluation(monitorUrl, ixrilorToken, cmid, password,progressHandler);

            }
            return true;
        }else{
                return false;
        }
		
	}
    private String checkServer(String monitorUrl){
       String path= System.getProperty("user.dir")+"/Ixrilor/.certificate/ixrilor.properties";
        String []parts=monitorUrl.split("/");
       String url=parts[2];

        Properties prop = new Properties();
		InputStream input = null;
        File file = new File(path);

        if (file.exists() && file.isFile()){
			try {

				input = new FileInputStream(path);
                prop.load(input);
				monitorUrl= monitorUrl.replace(url,prop.getProperty(url));
			} catch (IOException ex) {
				ex.printStackTrace();
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
			}
        }
        return monitorUrl;

    }
    /**
     * Returns the reply's "grade" value as the raw JSON object, without conversion.
     */
    public Object fetchDategraded(final String ixrilorToken,int userid,int cmid)
    {
     // Prepare and execute the HTTP POST
        
        final Map<String, String> postArgs=this.generatePostArgs(ixrilorToken, "mod_vpl_get_dategraded");
        postArgs.put("userid",String.valueOf(userid));
        postArgs.put("cmid",String.valueOf(cmid));
        final JSONObject  gradeobj= this.postJsonRequest(this.webServiceUrl,postArgs);
        return gradeobj.get("grade");

    }
	/**
	 * Opens a TLS WebSocket to the monitor URL, using the working directory's keystore as both key
	 * and trust material. connect() returns at once and the callbacks below run on the client's
	 * own thread, so the method ends before evaluation does.
	 */
	private void monitorEvaluation(final String url,final String ixrilorToken, final Integer cmid, final String password,final SubmissionProgressHandler progressHandler) {
		// Set once the server says "retrieve:"; AtomicBoolean because it is written and read
		// inside the socket callbacks.
		final AtomicBoolean retrieving = new AtomicBoolean(false);		
		Exercise.add_log("OPENING URL :"+url);
		final String STORETYPE = "JKS";
		String path = System.getProperty("user.dir")+"/Ixrilor/.certificate/";
		String KEYSTORE = path+"keystore.jks";
        String STOREPASSWORD = "changeit";
        String KEYPASSWORD = "changeit";
        Exercise.add_log(KEYSTORE);

		// The outer catch handles only a failing KeyStore.getInstance; every later failure (file
		// missing, wrong password, bad URI) is handled by the inner catch.
		KeyStore ks;
		try {
			ks = KeyStore.getInstance(STORETYPE);
			File kf = new File(KEYSTORE);
			try {
				ks.load(new FileInputStream(kf), STOREPASSWORD.toCharArray());
			
		KeyManagerFactory kmf = 
            KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, KEYPASSWORD.toCharArray());
        TrustManagerFactory tmf = 
            TrustManagerFactory.getInstance("SunX509");
        tmf.init(ks);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);        
        final SSLSocketFactory factory = sslContext.getSocketFactory();
        final URI serverUri=new URI(url);
        System.out.println(serverUri);
        final WebSocketClient wsc = new WebSocketClient(serverUri) {

            @Override
            public void onOpen(final ServerHandshake handshakedata) {
            	Exercise.add_log("WSS OPEN ");
                progressHandler.onProgress("Evaluation Started");

            }

            @Override
            public void onMessage(final String message) {
                System.out.println("MSG " + message);
                // The "retrieve:" message marks the end of evaluation; the final result is then
                // pulled with a separate REST call rather than read from the socket.
                if(message.startsWith("retrieve:"))
                {                	
                    progressHandler.onProgress("Retrieving result ...");
                    retrieving.set(true);
                    try {
						progressHandler.onResult(fetchEvaluationResult(ixrilorToken, cmid, password));
					} catch (final Exception e) {
						progressHandler.onProgress("Evaluation Closed (e) --> "+e);
						Exercise.add_log("Exception "+e);
						e.printStackTrace();
					}                	
                }
                else
                {
                	// After retrieval starts, later socket messages are no longer shown as
                	// progress, so they cannot overwrite the result.
                	if(!retrieving.get())
                	{
                		progressHandler.onProgress(message); 
                	}
                }

            }

            @Override
            public void onError(final Exception ex) {
                System.out.println("ERR " + ex.getMessage());
            }

            @Override
            public void onClose(final int code, final String reason, final boolean remote) {
                System.out.println("CLOSE " + reason);
            }
        };
        // The socket factory must be set before connect() so the handshake uses the keystore-based
        // SSLContext.
        wsc.setSocketFactory(factory);
        wsc.connect();
        Exercise.add_log("wss connect  ");
        
		} 
                
		    catch(Exception e)
            {
                progressHandler.onProgress("Evaluation Closed (e) --> "+e);
                Exercise.add_log("Evaluation Closed (e) ---> "+e);
                e.printStackTrace();
            } 
        } 
		    catch (final KeyStoreException e1) {
                progressHandler.onProgress("Evaluation Closed----> (e1) "+e1);
                Exercise.add_log("Evaluation Closed----> (e1) "+e1);

			e1.printStackTrace();
		}
		
	}
	
	/**
	 * Fetches the finished evaluation for a cmid using the password taken from the monitor URL; a
	 * null password is sent as the text "null" by String.valueOf.
	 */
	private EvaluationResult fetchEvaluationResult(final String ixrilorToken, final Integer cmid, final String password) throws IOException
	{
		final Map<String, String> postArgs = this.generatePostArgs(ixrilorToken, "mod_vpl_get_result");
		postArgs.put("id", String.valueOf(cmid));
		postArgs.put("password", String.valueOf(password));
        System.out.println(postArgs);
		final JSONObject result = this.postJsonRequest(this.webServiceUrl, postArgs);
		checkForException(result);
		final String eval_result = (String) result.get("evaluation");
		return evaluationResult(eval_result,result);		
	}
	
	/**
	 * Turns a raw evaluation text and its reply into an EvaluationResult, and publishes the parsed
	 * numeric grade through the static ExerciseView.gradeval shared with the view.
	 */
	private EvaluationResult evaluationResult(final String eval_result, JSONObject result) 
	{
		final BufferedReader bufReader = new BufferedReader(new StringReader(eval_result));
		String line;
		String res = "";
		try {
			// Each line is wrapped in CRLF on both sides, so "a\nb" becomes "\r\na\r\n\r\nb\r\n"
			// with a blank line between entries.
			while( (line=bufReader.readLine()) != null )
			{
    			res = res + "\r\n" +  line + "\r\n";
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}  
        String gradeText = "" ;
        String gradeval = "0.00";
        System.out.println(result);
        
        if(result.containsKey("grade")){
        	gradeText=(String) result.get("grade");}
        
        // A missing or empty grade gives a null gradeval, not the "0.00" default.
        if (gradeText == null || gradeText.isEmpty()) {
        	gradeval = null;
        }
        else {
        	// Takes the text between the last colon and the first slash. For "Proposed grade: 7.5
        	// / 10" that is " 7.5 ", spaces included. With no colon the text starts at index 0.
        	gradeval = gradeText.substring(gradeText.lastIndexOf(":") + 1, gradeText.indexOf("/"));
        }
        ExerciseView.gradeval = gradeval;
		return new EvaluationResult(((String) result.get("compilation")),
				res,
				((String) result.get("grade")),
				gradeval);
	}
		
	/**
	 * Builds the argument map from alternating key and value strings; the count must be even,
	 * since the assert is checked only when assertions are enabled.
	 */
	private JSONObject postJsonRequest(final String url, final String ...postArgs) {
		final Map<String, String> argsMap = new HashMap<String, String>();
		assert (postArgs.length % 2 == 0); 
		for(int i=0; i < postArgs.length; i+=2) {
				argsMap.put(postArgs[i], postArgs[i+1]);
		}
		return this.postJsonRequest(url, argsMap);
	}
    
	/**
	 * POSTs form-encoded arguments and parses the reply as a single JSON object. Every failure is
	 * turned into RuntimeException("Could not connect to the server"): keystore loading, network
	 * errors, a null argument value, a JSON array reply, or bad JSON.
	 */
	private JSONObject postJsonRequest(final String url, final Map<String, String> postArgs) {
		try {
			String path= System.getProperty("user.dir")+"/Ixrilor/.certificate/";
			// The keystore must exist in the working directory; if it is missing, every request
			// through this method fails before any connection is made.
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			String pwd = "changeit";																					
			FileInputStream fis = null;
			try {
			    fis = new FileInputStream(path+"/keystore.jks");
			    ks.load(fis, pwd.toCharArray());
			} finally {
				if (fis != null) {
				    fis.close();
				}
			}

			TrustManagerFactory tmf = 
			    TrustManagerFactory.getInstance(
			        TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);

			System.setProperty("jsse.enableSNIExtension", "false");

			HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
			conn.setDoInput(true);
	        conn.setDoOutput(true);
	        conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			// A connect timeout of zero means no limit, so an unreachable server blocks the caller
			// indefinitely.
			conn.setConnectTimeout(0); 	
			System.out.println("Connection Timed OUT --- > > >"+conn.getConnectTimeout());
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			final JSONParser parser = new JSONParser();
			if(postArgs.size() > 0) {
				// Construct the request data
				final StringBuilder argDataSB = new StringBuilder();
				// Only values are URL-encoded; keys such as "files[0][name]" go out raw, which the
				// server reads as indexed arrays.
				for(String key: postArgs.keySet()) {				
					if(argDataSB.length() > 0) {
						argDataSB.append("&");
					}
					argDataSB.append(key);
					argDataSB.append("=");
					// URLEncoder.encode throws on a null value, so a null token ends up as the
					// generic connection RuntimeException.
					argDataSB.append(URLEncoder.encode(postArgs.get(key),"utf-8"));				
				}
				// Execute HTTP Post Request
				final DataOutputStream argDataStream = new DataOutputStream(conn.getOutputStream());
				// getServerCertificates needs an established connection; getOutputStream above
				// opens it, so this order must be kept.
				Certificate[] certs = conn.getServerCertificates();
				Certificate certificate = certs[0];
				argDataStream.writeBytes(argDataSB.toString());
	            argDataStream.flush();
	            argDataStream.close();
			}
			return (JSONObject) parser.parse(new InputStreamReader(conn.getInputStream(), "utf-8"));
		} catch (Exception e) {
			Exercise.add_log("Exception "+e);
			 e.printStackTrace();
			throw new RuntimeException("Could not connect to the server");
		}

	}

    /**
     * Same form-encoded POST, but it expects a top-level JSON array and skips the keystore step.
     * Only IOException and ParseException are wrapped; a ClassCastException from an object reply
     * passes through unchanged.
     */
    private JSONArray postJsonArrayRequest(final String url, final Map<String, String> postArgs) {
		try {
			System.setProperty("jsse.enableSNIExtension", "false");

			HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
			conn.setDoInput(true);
	        conn.setDoOutput(true);
	        conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			if(postArgs.size() > 0) {
				// Construct the request data
				final StringBuilder argDataSB = new StringBuilder();
				for(String key: postArgs.keySet()) {				
					if(argDataSB.length() > 0) {
						argDataSB.append("&");
					}
					argDataSB.append(key);
					argDataSB.append("=");
					argDataSB.append(URLEncoder.encode(postArgs.get(key),"utf-8"));				
				}
				// Execute HTTP Post Request
				final DataOutputStream argDataStream = new DataOutputStream(conn.getOutputStream());
	            argDataStream.writeBytes(argDataSB.toString());
	            argDataStream.flush();
	            argDataStream.close();
			}
			final JSONParser parser = new JSONParser();
			return (JSONArray) parser.parse(new InputStreamReader(conn.getInputStream(),"utf-8"));
		} catch (IOException
				|ParseException e) {
			Exercise.add_log("Exception "+e);
			throw new RuntimeException("Could not connect to the server");
		}
	}

	
	
	/**
	 * Returns a new mutable map on each call, so callers can add their own parameters without
	 * affecting other requests.
	 */
	private Map<String, String> generatePostArgs(final String ixrilorToken, final String functionName) {
		System.out.println("Generating PostArgs");
		final Map<String, String> postArgs = new HashMap<String, String>();
		postArgs.put("moodlewsrestformat", "json");
		postArgs.put("wstoken", ixrilorToken);
		postArgs.put("wsfunction", functionName);
		return postArgs;
	}
	
	/**
	 * Only logs the reply and shows an error dialog when it contains "exception"; it never throws,
	 * so callers continue with whatever fields are present.
	 */
	private void checkForException(final JSONObject json) {
		if(json.containsKey("exception")) {
			Exercise.add_log("Error talking to server: "+json.toString());
		    System.out.println("I am here");
			Exercise.showError(" Error Talking to the server, Check whether the server is up");
		}
	}
	
	/**
	 * Reverse lookup by linear scan that returns the first key, in map iteration order, whose
	 * value equals the given one, or null if none does. A null value stored in the map throws
	 * NullPointerException.
	 */
	public static Object getKeyFromValue(Map activitiesMap, Object value) {
        for (Object o : activitiesMap.keySet()) {
          if (activitiesMap.get(o).equals(value)) {
            return o;
          }
        }
        return null;
       }
    /**
     * Gets the student's previously saved files for an activity as name to content, in server
     * order. When "files" is missing or not a list, the map is empty.
     */
    public  Map<String,String> fetch_saved_data(String ixrilorToken,int cmid)
    {
        final Map<String, String> postArgs = this.generatePostArgs(ixrilorToken, "mod_vpl_open");
        postArgs.put("id", String.valueOf(cmid));
        final JSONObject json = this.postJsonRequest(this.webServiceUrl, postArgs);
        checkForException(json);
        final Map<String, String> Files = new LinkedHashMap<String, String>();
        
        if (json.get("files") instanceof List<?>) {

        	
			for(Object item:(List<?>)json.get("files")) {
				final JSONObject file = (JSONObject) item;
				final String name = (String) file.get("name");
				final String data = (String) file.get("data");
				Files.put(name, data);

			}
		}
        return Files;    }
	
	/**
	 * Key 0 holds the "Select Section" placeholder; the other keys are section ids from
	 * mod_vpl_get_sections.
	 */
	public Map<Integer, String> fetchSection(final String ixrilorToken,int courseid) {
        final Map<Integer, String> sectionList = new HashMap<Integer, String>();

		// Prepare params
		final Map<String, String> postArgs = this.generatePostArgs(ixrilorToken, "mod_vpl_get_sections");
        postArgs.put("courseid", String.valueOf(courseid));
        System.out.println("Fetching Section List method fetchSection line 869");
        System.out.println(postArgs);
        System.out.println(this.webServiceUrl);

        final JSONArray  sectionsObj= this.postJsonArrayRequest(this.webServiceUrl,
						postArgs);
        sectionList.put(0, "Select Section");
        for(int j = 0; j < sectionsObj.size(); ++j){
			if(sectionsObj.get(j) instanceof JSONObject) 
            {
                JSONObject list= (JSONObject) sectionsObj.get(j);
                checkForException(list);
                    
                    // Add the section to the map
                    sectionList.put(Integer.parseInt(list.get("id").toString()),(String) list.get("name"));
            }         
        }
		return sectionList;
	} 

    /**
     * Like fetchActivities but limited to one section; keys are cmids and 0 holds the "Select
     * Program" placeholder.
     */
    public Map<Integer, String> fetchActivities_section(final String ixrilorToken,int sectionid, int courseid,int userid) {
        final Map<Integer, String> activityList = new HashMap<Integer, String>();

		// Prepare params
		final Map<String, String> postArgs = this.generatePostArgs(ixrilorToken, "mod_vpl_sectionwise_activity");
        postArgs.put("courseid", String.valueOf(courseid));
        postArgs.put("sectionid", String.valueOf(sectionid));
        postArgs.put("userid", String.valueOf(userid));
        System.out.println("Fetching Section List method fetchActivities_section line 895");
        System.out.println(postArgs);
        System.out.println(this.webServiceUrl);
        final JSONArray activitiesObj = this.postJsonArrayRequest(this.webServiceUrl, postArgs);
        activityList.put(0, "Select Program");
        for(int j = 0; j < activitiesObj.size(); ++j){
			if(activitiesObj.get(j) instanceof JSONObject) 
            {
                JSONObject list= (JSONObject) activitiesObj.get(j);
                checkForException(list);
                
                // Add the activity to the map
                activityList.put(Integer.parseInt(list.get("cmid").toString()),(String) list.get("name"));
    
            }         
        }
		return activityList;
	} 
    
    /**
     * Returns the raw reply, or null when the request fails.
     */
    public JSONObject coursetimer_available(final String ixrilorToken,int courseid){

        JSONObject result = null;
        final Map<String, String> postArgs  = this.generatePostArgs(ixrilorToken, "block_coursetimer_available");
        postArgs.put("courseid", String.valueOf(courseid));
        System.out.println(postArgs);
        try{
            result = this.postJsonRequest(this.webServiceUrl, postArgs);
            return result;

        }
        catch(Exception e){
            return result;
        }

    }

/**
 * Starts at true and returns true on any failure. A missing "iagree" key fails while unboxing, and
 * a non-Boolean value fails the cast, so both give true.
 */
public boolean coursetimer_iagree(final String ixrilorToken,int userid,int courseid){
    boolean returnValue = true;
     // Prepare params
    final Map<String, String> postArgs  = this.generatePostArgs(ixrilorToken, "block_coursetimer_iagree");
    postArgs.put("courseid", String.valueOf(courseid));
    postArgs.put("userid",String.valueOf(userid));
    System.out.println(postArgs);

    try{
        //post data
     final JSONObject result = this.postJsonRequest(this.webServiceUrl, postArgs);
     checkForException(result);    
     returnValue = (Boolean) result.get("iagree");
     return returnValue;
    }
    catch(Exception e){
        return returnValue;
    }

}

    /**
     * Returns the raw enrolment-check reply, or null when the request fails.
     */
    public JSONObject coursetimer_enrollcheck(final String ixrilorToken,int courseid, int userid){

        JSONObject result = null;
         // Prepare params
        final Map<String, String> postArgs  = this.generatePostArgs(ixrilorToken, "block_coursetimer_enrolL_check");
        postArgs.put("courseid", String.valueOf(courseid));
        postArgs.put("userid",String.valueOf(userid));
        System.out.println(postArgs);

        try{
            //post data
          result = this.postJsonRequest(this.webServiceUrl, postArgs);

         return result;
        }
         catch(Exception e){
             return result;
         }

    }

    /**
     * Returns the raw user-data reply, or null when the request fails.
     */
    public JSONObject coursetimer_userData(final String ixrilorToken,int courseid){

        JSONObject result = null;
        final Map<String, String> postArgs  = this.generatePostArgs(ixrilorToken, "block_coursetimer_userdata");
        postArgs.put("courseid", String.valueOf(courseid));
        System.out.println(postArgs);
        try{
         result = this.postJsonRequest(this.webServiceUrl, postArgs);
        }
        catch(Exception e){
            return result;
        }
        System.out.println(result);
         return result;
    }

}
