/*
 * Reads per-user settings from the entry lib/config.xml inside the jar that holds this class. A
 * <select> element gives a 1-based number, and the user element at that position supplies userName
 * and three integers for SM2 private key, signature and cipher types. Each getValue call reopens
 * the jar and reparses the XML. The public getters cache results in static fields, where 0 or null
 * means "not loaded", so they read the file again on each call until a non-zero or non-null value
 * is found. Any failure is logged and reported as Integer 0.
 */
package cn.com.brineza.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigFileUtil {
	private static final Logger logger = LoggerFactory.getLogger(ConfigFileUtil.class);
	/**
	 * A path to an entry inside the jar, not a path on the file system.
	 */
	private static String configFileName= "lib/config.xml"; //config file name
	/**
	 * user and selectInt are static, so a user chosen by one call stays set for later calls.
	 */
	private static Node user;
	private static int selectInt;
	/**
	 * 0 means "not loaded yet"; it is also what getValue returns on failure.
	 */
	private static int sm2PkeyType = 0;
	private static int sm2Signature = 0;
	private static int sm2Cipher = 0;
	private static String userName = null;
	
	private static String USERNAME_TAG = "userName";
	private static String SM2PKEYTYPE_TAG = "SM2PrivateKey";
	private static String SM2SIGNATURE_TAG = "SM2Signature";
	private static String SM2CIPHER_TAG = "SM2Cipher";
	
	
	/**
	 * Synchronized because it writes the shared statics selectInt and user. Returns a String for
	 * userName, otherwise an Integer, and Integer 0 on any failure, also for userName.
	 */
	private synchronized static Object getValue(String tagName){
         ZipFile zFile = null;
        try {
		    String fileSeparator = System.getProperty("file.separator");
		    JarUtil util = new JarUtil(ConfigFileUtil.class);
			// The jar path is built by joining JarUtil's directory and jar name with the platform
			// file separator.
			String zipFileName= util.getJarPath() + fileSeparator + util.getJarName();
			zFile = new ZipFile(zipFileName);
			InputStream in= zFile.getInputStream(zFile.getEntry(configFileName));
			
			DocumentBuilderFactory factory = null;
	    	DocumentBuilder db = null;
	    	factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			db = factory.newDocumentBuilder();
			Document document =	db.parse(in);
			Element element = document.getDocumentElement();
			
			// Takes the first <select> anywhere in the document. If there is none, item(0) is null
			// and the next line throws NullPointerException, which the catch turns into a return
			// of 0.
			Node selectNode = element.getElementsByTagName("select").item(0);
			
			if ("select".equals(selectNode.getNodeName())) {
				selectInt = Integer.parseInt(selectNode.getFirstChild().getNodeValue().trim());
			}
			
			if (element.hasChildNodes()) {
				if (selectInt != 0) {
					NodeList users = element.getElementsByTagName("user");
					// select is 1-based: a value of 2 picks the second user element. A number past
					// the last user gives null, so 0 is returned.
					user = users.item(selectInt - 1);
				}
			}
			// This Integer 0 also comes back for userName; getJCEUser then leaves userName unloaded.
			if (user == null)
				return 0;
			
	        // A missing tag gives a null node and a NullPointerException, which again ends in the
	        // catch and a return of 0.
	        Node sNode = ((Element) user).getElementsByTagName(tagName).item(0);
	        if (USERNAME_TAG.equals(tagName)) 
	        	return sNode.getFirstChild().getNodeValue().trim();
	        else
	        	return Integer.parseInt(sNode.getFirstChild().getNodeValue().trim());
	        
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}finally{
			if(null!=zFile){
				try {
					zFile.close();
				} catch (IOException e) {
					logger.error(e.getMessage(),e);
				}
			}
		}
		// Reached only after an exception, since every normal path returns earlier.
		return 0;
	}
	
	
	/**
	 * A configured value of 0 cannot be told apart from "not loaded", so the file is read again on
	 * every call.
	 */
	public static int getSM2PrivateKeyType() {
		if (sm2PkeyType == 0)
			sm2PkeyType = (Integer) getValue(SM2PKEYTYPE_TAG);
		return sm2PkeyType;
	}

	public static int getSM2CipherType() {
		if (sm2Cipher == 0)
			sm2Cipher = (Integer) getValue(SM2CIPHER_TAG);
		return sm2Cipher;
	}


	public static int getSM2SignatureType() {
		if (sm2Signature == 0)
			sm2Signature = (Integer) getValue(SM2SIGNATURE_TAG);
		return sm2Signature;
	}
	
	public static String getJCEUser() {
		// null means not yet loaded, or not found.
		if (userName == null) {
			// An Integer 0 from a failed read is ignored, leaving userName null so the next call
			// retries.
			Object value = getValue(USERNAME_TAG);
			if (value instanceof String)
				userName = (String) value;
		}
		return userName;
	}
	
	/**
	 * Logs the user name and private key type at debug level, so nothing shows unless debug
	 * logging is enabled.
	 */
	public static void main(String[] args) {
		try {
			logger.debug(USERNAME_TAG+":"+ getValue(USERNAME_TAG));
			logger.debug(SM2PKEYTYPE_TAG+":"+ getValue(SM2PKEYTYPE_TAG));
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
	}
}
