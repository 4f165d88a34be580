package com.st.Analytics;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.dd.plist.XMLPropertyListWriter;
import com.st.library.analyticscore.AnalyticsAPI;
import com.st.library.analyticscore.AnalyticsState;
import com.st.library.analyticscore.ToolID;
import com.st.updaterManager.FieldCrypt;
import com.st.updaterManager.FileManager;
import com.st.updaterManager.ProxyManager;
import com.st.updaterManager.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.SystemUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Class that permits to manage the analytics API.
 *
 */
public class AnalyticsManager {

	// JSON Object used to save the data of backup.json file (GUI)
	public static JSONObject backupJson = new JSONObject();

	public static JSONObject newRequest = new JSONObject();
	public static JSONObject Requests = new JSONObject();
	public static JSONObject oldRequests = new JSONObject();
	public static boolean isNewRequest = false;

	// true if we are connected to the network, false otherwise
	public static boolean isConnected = false;

	// List stores different tracking data which are set up during a session
	private static final List<String> requests = new ArrayList<String>();

	// String that represent the programmer version
	private static String currentPrgVersion = "";

	/**
	 * The method initialize the proxy settings.
	 */
	public static void initProxySettings() {

		String sProxyType = FileManager.getUpdateIniParameter("Proxy", "Type");
		if (sProxyType.equals(ProxyManager.SYSTEM_PROXY)) {
			// Use the system proxy settings
			ProxyManager.setSystemProxy();
		} 
		else if (sProxyType.equals(ProxyManager.MANUAL_PROXY)) {

			String sHost = FileManager.getUpdateIniParameter("Proxy", "HttpName");
			String sPort = FileManager.getUpdateIniParameter("Proxy", "HttpPort");
			String sUsername = FileManager.getUpdateIniParameter("Proxy", "User");
			String sPassword = FileManager.getUpdateIniParameter("Proxy", "Password");

			String sDecryptedPassword = null;

			// Read the password field & decrypt it
			boolean isEncryptedPassword = Base64.isBase64(sPassword.getBytes());
			if (!isEncryptedPassword) {
				sDecryptedPassword = sPassword;
			}
			else {
				try {
					sDecryptedPassword = FieldCrypt.decryptData(sPassword);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (NoSuchPaddingException e) {
					e.printStackTrace();
				} catch (InvalidKeyException e) {
					e.printStackTrace();
				} catch (IllegalBlockSizeException e) {
					e.printStackTrace();
				} catch (BadPaddingException e) {
					e.printStackTrace();
				}
			}
			ProxyManager.setProxyParameters(sHost, sPort, sUsername, sDecryptedPassword, sProxyType);
		}
	}

	/**
	 * Method that permits to initialize and enable analytics core
	 */
	public static void initAnalytics() {
		
		currentPrgVersion = Utility.getProgrammerVersion(true);
		
		// Initialize the proxy settings
		initProxySettings();

		// A version with no "-" suffix, or one carrying "-RC", counts as a release build; any
		// other suffix marks it as not a release.
		boolean isReleaseVersion = currentPrgVersion.contains("-RC") || (currentPrgVersion.split("-").length == 1);
		
		// Only the part before the first "-" is passed as the version, so "2.15.0-RC1" is reported
		// as "2.15.0".
		AnalyticsAPI.initialize(ToolID.STM32CUBEPRG, currentPrgVersion.split("-")[0], isReleaseVersion, null);

		// If the tracking is enabled, we enable the Analytics API
		if (isAnalyticsEnabled()) {
			AnalyticsAPI.enable();
		}
		else {
			AnalyticsAPI.disable();
		}
	}

	/**
	 * Check if the server is enabled
	 * 
	 * @return true if the server is enabled, false for disabled
	 */
	public static boolean isServerEnabled() {

		// Preference keys carry the version without its suffix, so builds sharing the same base
		// version share one setting.
		String sVersion = currentPrgVersion.split("-")[0];

		// By default the server is disabled
		boolean bStatus = false;
		String isServerEnabled = "";

		if (SystemUtils.IS_OS_WINDOWS) {
			// Get the windows configuration
			Preferences prefs = Preferences.userRoot().node("/com/st/library/analyticscore");
			try {
				if (prefs.nodeExists("/com/st/library/analyticscore")) {
					isServerEnabled = prefs.get("isServerEnableSTM32CUBEPRG" + sVersion, "");
				}
			} catch (BackingStoreException e) {
				e.printStackTrace();
			}
		} 
		else if (SystemUtils.IS_OS_LINUX) {
			isServerEnabled = parsePreferenceFile("isServerEnableSTM32CUBEPRG" + sVersion);
		} 
		else if (SystemUtils.IS_OS_MAC) {
			isServerEnabled = parsePropertyListFile("isServerEnableSTM32CUBEPRG" + sVersion);
		}

		// Only a value equal to "ENABLED", ignoring case, turns the server on; a missing key, an
		// empty string or a null from the plist path leaves it off.
		if (isServerEnabled != null && isServerEnabled.compareToIgnoreCase("ENABLED") == 0) {
			bStatus = true;
		}
		return bStatus;
	}

	/**
	 * Check if the analytics is enabled
	 * 
	 * @return true if the analytics is enabled, false for disabled
	 */
	public static boolean isAnalyticsEnabled() {

		String sVersion = currentPrgVersion.split("-")[0];

		// By default the analytics is disabled
		boolean bStatus = false;
		String isAnalyticsEnabled = "";

		if (SystemUtils.IS_OS_WINDOWS) {
			// Get the windows configuration
			Preferences prefs = Preferences.userRoot().node("/com/st/library/analyticscore");
			try {
				if (prefs.nodeExists("/com/st/library/analyticscore")) {
					isAnalyticsEnabled = prefs.get("isEnableSTM32CUBEPRG" + sVersion, "");
				}
			} catch (BackingStoreException e) {
				e.printStackTrace();
			}
		} 
		else if (SystemUtils.IS_OS_LINUX) {
			isAnalyticsEnabled = parsePreferenceFile("isEnableSTM32CUBEPRG" + sVersion);
		}
		else if (SystemUtils.IS_OS_MAC) {
			isAnalyticsEnabled = parsePropertyListFile("isEnableSTM32CUBEPRG" + sVersion);
		}

		// As with the server flag, any value other than "ENABLED" (ignoring case), including null
		// or empty, means analytics is disabled.
		if (isAnalyticsEnabled != null && isAnalyticsEnabled.compareToIgnoreCase("ENABLED") == 0) {
			bStatus = true;
		}
		return bStatus;
	}

	/**
	 * Method that permit to get askAgainStatus
	 * @return askAgainStatus
	 */
	public static String askAgainStatus() {

		// This default is kept only when no branch runs; on Windows a missing key yields "" and on
		// the other platforms the file readers decide the value.
		String sAskAgain = "remindme";
		String sVersion = currentPrgVersion.split("-")[0];

		if (SystemUtils.IS_OS_WINDOWS) {
			// Get the windows configuration
			Preferences prefs = Preferences.userRoot().node("/com/st/library/analyticscore");
			try {
				if (prefs.nodeExists("/com/st/library/analyticscore")) {
					sAskAgain = prefs.get("DO_NOT_ASK_ME_AGAINSTM32CUBEPRG" + sVersion, "");
				}
			} catch (BackingStoreException e) {
				e.printStackTrace();
			}
		} 
		else if (SystemUtils.IS_OS_LINUX) {
			sAskAgain = parsePreferenceFile("DO_NOT_ASK_ME_AGAINSTM32CUBEPRG" + sVersion);
		}
		else if (SystemUtils.IS_OS_MAC) {
			sAskAgain = parsePropertyListFile("DO_NOT_ASK_ME_AGAINSTM32CUBEPRG" + sVersion);
		}
		return sAskAgain;
	}

	/**
	 * Method that permits to set askAgainStatus every time we want to fill the analytics popup window
	 * @param sStatus true for not display the popup window at the startup of the cubeProgrammer, false for display it
	 */
	public static void setAskAgainStatus(String sStatus) {
		
		String sVersion = currentPrgVersion.split("-")[0];
		// Update DO_NOT_ASK_ME_AGAIN
		if (SystemUtils.IS_OS_WINDOWS) {
			Preferences prefs = Preferences.userRoot().node("/com/st/library/analyticscore");
			try {
				if (prefs.nodeExists("/com/st/library/analyticscore")) {
					prefs.put("DO_NOT_ASK_ME_AGAINSTM32CUBEPRG" + sVersion, sStatus);
				}
			} catch (BackingStoreException e) {
				e.printStackTrace();
			}
		} 
		else if (SystemUtils.IS_OS_LINUX) {
			updatePreferenceFile("DO_NOT_ASK_ME_AGAINSTM32CUBEPRG" + sVersion, sStatus);
		}
		else if (SystemUtils.IS_OS_MAC) {
			updatePropertyListFile("DO_NOT_ASK_ME_AGAINSTM32CUBEPRG" + sVersion, sStatus);
		}	
	}

	/**
	 * The method synchronizes analytics with the updater configuration file
	 */
	public static void synchronizeAnalyticsWithUpdater() {

		try {
			if (isAnalyticsEnabled() && AnalyticsAPI.getActivationState().equals(AnalyticsState.ENABLED)) {
				AnalyticsAPI.checkAnalyticsUpdater();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The method registers the given data and, if requested, sends the tracked data
	 */
	public static void sendGuiRequest(String sType, String sValue, boolean bSendRequest) {

		if (isAnalyticsEnabled() && isServerEnabled()
				&& AnalyticsAPI.getActivationState().equals(AnalyticsState.ENABLED)) {

			AnalyticsAPI.registerData(sType, sValue);

			saveAnalyticsBackupData(sType, sValue);

			// Each type is recorded once per session so the flush condition below can test which
			// kinds of data have been collected.
			if (!requests.contains(sType)) {
				requests.add(sType);
			}

			if (bSendRequest) {
				saveAnalyticsBackupData(sType, sValue);

				final ExecutorService service = Executors.newSingleThreadExecutor();
				ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

				// With no connection the backup is written at once, so the tracked data survives
				// even if the send below never happens.
				if (ProxyManager.checkForConnection() == false) {
					saveBackupFile();
				}

				// Create a task and Schedule the execution of this task after 5 second
				Runnable r = new Runnable() {
					@Override
					public void run() {
						saveBackupFile();
						setAskAgainStatus("true");
						// Exit the whole program
						System.exit(0);
					}
				};

				scheduler.schedule(r, 5, TimeUnit.SECONDS);

				// A flush happens only once both the device ID and series have been registered, or
				// once a file-compare event is present; otherwise the data stays queued.
				if ((!requests.isEmpty()) && ((requests.contains("CubePRG_SI_DeviceID") && requests.contains("series"))
						|| (requests.contains("CubePRG_PF_MemoryFileEdition_CompareFiles"))))
				{
					AnalyticsAPI.flushAnalyticsData();
					requests.clear();
				}

				// The scheduler is not shut down here, so the exit task stays pending.
				service.shutdown();
			}
		}
	}

	/**
	 * Method that permits to set analytics status
	 * 
	 */
	public static void setAnalyticsStatus(String sStatus) {

		String sVersion = currentPrgVersion.split("-")[0];
		// Update isEnableSTM32CUBEPRG
		if (SystemUtils.IS_OS_WINDOWS) {
			Preferences prefs = Preferences.userRoot().node("/com/st/library/analyticscore");
			try {
				if (prefs.nodeExists("/com/st/library/analyticscore")) {
					prefs.put("isEnableSTM32CUBEPRG" + sVersion, sStatus);
				}
			} catch (BackingStoreException e) {
				e.printStackTrace();
			}
		} 
		else if (SystemUtils.IS_OS_LINUX) {
			updatePreferenceFile("isEnableSTM32CUBEPRG" + sVersion, sStatus);
		}
		else if (SystemUtils.IS_OS_MAC) {
			updatePropertyListFile("isEnableSTM32CUBEPRG" + sVersion, sStatus);
		}	
	}

	/**
	 * The method sends the CLI requests
	 */
	public static void sendCliRequest() {

		if (isAnalyticsEnabled() && isServerEnabled() && AnalyticsAPI.getActivationState().equals(AnalyticsState.ENABLED)) {

			String sCliJsonPath = Utility.getProgrammerPath() + "Analytics/TrackedData.json";
			File cliJsonFile = new File(sCliJsonPath);

			if (cliJsonFile.exists()) {
				// An empty file means every earlier CLI batch was already sent and truncated.
				if (cliJsonFile.length() == 0) {
					System.out.println("[Analytics] No requests are done with CLI");
					return;
				}

				try (FileReader reader = new FileReader(sCliJsonPath)) {
					JSONObject fileContent = new JSONObject(new JSONTokener(reader));
					JSONObject requests = fileContent.optJSONObject("Requests");
					if (requests != null) {
						// Each entry under "Requests" becomes one flushed batch, prefixed with the
						// CLI mode and, when it can be detected, the host OS and architecture.
						for (String key : requests.keySet()) {
							AnalyticsAPI.registerData("CubePRG_GI_PRGMode", "CLI");

							//Get the OS and architecture of the host
							String osAndArch = Utility.detectOSAndArch();
							if (!osAndArch.isEmpty()) {
								AnalyticsAPI.registerData("CubePRG_GI_OSArchitecture", osAndArch);
							}
							JSONObject request = requests.getJSONObject(key);
							for (String dataKey : request.keySet()) {
								String sValue = request.get(dataKey).toString();
								AnalyticsAPI.registerData(dataKey, sValue);
							}
							AnalyticsAPI.flushAnalyticsData();
						}
					}
				} catch (FileNotFoundException e) {
					System.out.println("TrackedData.json file not found: \n" + e.getMessage());
				} catch (IOException e) {
					System.out.println("Unable to read TrackedData.json file: \n" + e.getMessage());
				} catch (JSONException e) {
					System.out.println("TrackedData.json file corrupted: \n" + e.getMessage());
				}

				// The file is truncated even after a read or parse failure, so a corrupted file is
				// dropped rather than retried.
				try (FileChannel fileChannel = FileChannel.open(Paths.get(sCliJsonPath), StandardOpenOption.WRITE)) {
					fileChannel.truncate(0);
					System.out.println("delete the content of the TrackedData.json file after sending the request");
				} catch (IOException e) {
					System.out.println(" Unable to delete the content of the TrackedData.json file after sending the request: \n" + e.getMessage());
				}
			} 
			else {
				System.out.println("TrackedData.json file does not exist !");
			}
		} 
		else {
			System.out.println("The Analytics API is not enabled");
		}
	}

	/**
	 * Function that permits to parse prefs file
	 * 
	 * @return The value of the specified key
	 */
	public static String parsePreferenceFile(String sKey) {

		String sValue = "";

		if (SystemUtils.IS_OS_LINUX) {
			// This is the path the Java Preferences API uses for user nodes on Linux, so this file
			// and the Windows node hold the same keys.
			String sPrefsXmlFile = SystemUtils.USER_HOME + "/.java/.userPrefs/com/st/library/analyticscore/prefs.xml";

			File xmlFile = new File(sPrefsXmlFile);
			if (!xmlFile.exists()) {
				System.out.println("The prefs.xml file does not exist: \n" + sPrefsXmlFile);
				return sValue;
			}
			try {
				File inputFile = new File(sPrefsXmlFile);
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbFactory.setExpandEntityReferences(false);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				// The prefs DTD is replaced by an empty source so parsing never fetches it over
				// the network; other system IDs fall back to default resolution.
				dBuilder.setEntityResolver (new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
						// systemId contains the sample PREFS_DTD_URI; 
						// return a dummy dtd here
						if (systemId.contains("dtd"))
							return new InputSource(new StringReader(""));
						else
							return null;
					}
				});
				Document doc = dBuilder.parse(inputFile);
				doc.getDocumentElement().normalize();
				NodeList entryList = doc.getElementsByTagName("entry");

				for (int iIdx = 0; iIdx < entryList.getLength(); iIdx++) {

					Node nNode = entryList.item(iIdx);

					if (nNode.getNodeType() == Node.ELEMENT_NODE) {
						Element eElement = (Element) nNode;
						String sKeyAttribute = eElement.getAttribute("key");

						// Keys are matched ignoring case and the first match wins; when no key
						// matches, or on any parse error, "" is returned.
						if (sKeyAttribute.compareToIgnoreCase(sKey) == 0) {
							sValue = eElement.getAttribute("value");
							return sValue;
						}
					}
				}
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sValue;
	}

	/**
	 * Function that permits to update prefs file
	 * 
	 * @param sKey
	 *            The key of the property to update
	 * @param sValue
	 *            The new value of the property
	 */
	public static void updatePreferenceFile(String sKey, String sValue) {

		if (SystemUtils.IS_OS_LINUX) {
			String sPrefsXmlFile = SystemUtils.USER_HOME + "/.java/.userPrefs/com/st/library/analyticscore/prefs.xml";

			File xmlFile = new File(sPrefsXmlFile);

			// Create the file if not exists
			if (!xmlFile.exists()) {
				// A missing file is created already holding the entry, and the update below then
				// rewrites that same value.
				createPreferenceXmlFile(sPrefsXmlFile, sKey, sValue);
			}

			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				db.setEntityResolver (new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
						// systemId contains the sample PREFS_DTD_URI; 
						// return a dummy dtd here
						if (systemId.contains("dtd"))
							return new InputSource(new StringReader(""));
						else
							return null;
					}
				});

				Document doc = db.parse(sPrefsXmlFile);

				// Check if the key is already present
				boolean keyExist = false;
				NodeList entryList = doc.getElementsByTagName("entry");
				for (int iIdx = 0; iIdx < entryList.getLength(); iIdx++) {
					Node node = entryList.item(iIdx);
					NamedNodeMap attribute = node.getAttributes();
					if (attribute != null) {
						Node nodeKey = attribute.getNamedItem("key");
						Node nodeValue = attribute.getNamedItem("value");
						if (nodeKey != null && nodeValue != null 
							&& nodeKey.getNodeValue().compareToIgnoreCase(sKey) == 0) {
							// Changing the text of an attribute node sets the attribute's value.
							nodeValue.setTextContent(sValue);
							keyExist = true;
							break;
						}
					}
				}

				// It seems the key doesn't exist, so create it
				if (!keyExist) {
					Element root = doc.getDocumentElement();
					Element entry = doc.createElement("entry");
					entry.setAttribute("key", sKey);
					entry.setAttribute("value", sValue);
					root.appendChild(entry);
				}

				// Write the modification to the prefs file
				TransformerFactory tf = TransformerFactory.newInstance();
				Transformer transformer = tf.newTransformer();
				// Set the good doctype of the preferences file
				DocumentType docType = doc.getDoctype();
				// The original doctype is copied to the output so the file stays readable by the
				// Preferences API, which expects its DTD declaration.
				if (docType != null) {
					String pub = docType.getPublicId();
					if (pub != null) {
						transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, pub);
					}
					transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, docType.getSystemId());
				}
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty(OutputKeys.METHOD, "xml");
				transformer.setOutputProperty(OutputKeys.STANDALONE, "no");
				transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
				DOMSource src = new DOMSource(doc);
				StreamResult res = new StreamResult(new File(sPrefsXmlFile));

				transformer.transform(src, res);
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Method that permits to read data from property list file
	 * 
	 * @param sKey : The key of the specific value that need to be read
	 * @return The value of the key
	 */
	public static String parsePropertyListFile(String sKey) {

		String sPropertyListFile = SystemUtils.USER_HOME + "/Library/Preferences/com.st.library.plist";

		// Load the property list file and read the different nodes
		File propertyFile = new File(sPropertyListFile);
		
		if (!propertyFile.exists()) {
			System.out.println("The property list doesn't exist!");
			// Returns null here, unlike the other failures, which return ""; callers check for
			// null before comparing.
			return null;
		}
		
		String sValue = "";
		try {
			NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(propertyFile);
			// The plist nests values as "/com/st/library/" then "analyticscore/"; if either level
			// or the key is absent, the cast or toString throws and "" is returned.
			NSDictionary LibraryKey = (NSDictionary) rootDict.get("/com/st/library/");
			NSDictionary AnalyticscoreKey = (NSDictionary) LibraryKey.get("analyticscore/");

			sValue = AnalyticscoreKey.get(sKey).toString(); 
		} 
		catch (Exception ex) {
			ex.printStackTrace();	
		}
		return sValue;
	}
	
	/**
	 * Method that permits to update property list file values
	 * 
	 * @param sKey 	: The key of the property to update
	 * @param sNewValue : The new value of the property 
	 */
	public static void updatePropertyListFile(String sKey, String sNewValue) {
		
		String sPropertyListFile = SystemUtils.USER_HOME + "/Library/Preferences/com.st.library.plist";
		
		File propertyFile = new File(sPropertyListFile);

		// Update property with a new value
		if (!propertyFile.exists()) {
			System.out.println("The property file does not exist");
			return;
		}
		try {
			NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(propertyFile);
			NSDictionary LibraryKey = (NSDictionary) rootDict.get("/com/st/library/");
			NSDictionary AnalyticscoreKey = (NSDictionary) LibraryKey.get("analyticscore/");
			
			// This fails with an exception and changes nothing if either nested dictionary is
			// missing, as in a file not made by createPropertylistFile.
			AnalyticscoreKey.put(sKey, sNewValue);

			// Replace the dictionary in the root key
			LibraryKey.put("analyticscore/", AnalyticscoreKey);
			rootDict.put("/com/st/library/", LibraryKey);

			// Save the new property to the same location
			PropertyListParser.saveAsBinary(rootDict, new File(sPropertyListFile));
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Method that creates a new property list file using key/value structure
	 * @throws IOException
	 */
	public static void createPropertylistFile() throws IOException {

		// Create the property list with default parameters if not exists
		NSDictionary root = new NSDictionary();
		NSDictionary analyticscore = new NSDictionary();
		NSDictionary values = new NSDictionary();

		// The nesting here must match what parsePropertyListFile and updatePropertyListFile walk.
		analyticscore.put("analyticscore/",values);
		root.put("/com/st/library/", analyticscore);

		String sPropertyListFile = SystemUtils.USER_HOME + "/Library/Preferences/com.st.library.plist";
		XMLPropertyListWriter.write(root, new File(sPropertyListFile));
	}

	/**
	 * The method creates the prefs.xml file
	 * 
	 * @param sPrefsXmlFile
	 *            The path to the prefs.xml file
	 * @param sKey
	 *            The key to add in the configuration file
	 * @param sValue
	 *            The value of the key
	 */
	public static void createPreferenceXmlFile(String sPrefsXmlFile, String sKey, String sValue) {

		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

			// root elements
			Document document = docBuilder.newDocument();
			Element rootElement = document.createElement("map");
			// The root element and attribute follow the layout of the Java preferences map format,
			// so the Preferences API can read the file.
			rootElement.setAttribute("MAP_XML_VERSION", "1.0");
			document.appendChild(rootElement);

			Element entryElement = document.createElement("entry");
			entryElement.setAttribute("key", sKey);
			entryElement.setAttribute("value", sValue);
			rootElement.appendChild(entryElement);

			// write the content into xml file
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transform = transformerFactory.newTransformer();
			// The system ID contains "dtd", so the entity resolvers above replace it with an empty
			// DTD when this file is read back.
			transform.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "http://java.sun.com/dtd/preferences.dtd");
			transform.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			transform.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transform.setOutputProperty(OutputKeys.STANDALONE, "no");
			transform.setOutputProperty(OutputKeys.METHOD, "xml");
			transform.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource source = new DOMSource(document);
			StreamResult streamResult = new StreamResult(new File(sPrefsXmlFile));

			transform.transform(source, streamResult);
		} 
		catch (Exception e) {
			System.out.println("Unable to create the pref file:\n" + e.getMessage());
		}
	}

	/**
	 * The method creates and saves the backup.json file
	 * 
	 * @param sType
	 *            The type of the tracked data
	 * @param sValue
	 *            The value of the tracked data
	 */
	public static void saveAnalyticsBackupData(String sType, String sValue) {

		String sBackupJsonPath = Utility.getProgrammerPath() + "Analytics/Backup.json";
		File backupJsonFile = new File(sBackupJsonPath);

		// If Backup.json file does not exist, we will create it
		if (!backupJsonFile.exists()) {
			try {
				if (!backupJsonFile.createNewFile()) {
					System.out.println("Unable to create the backup.json file:\n");
					return;
				}
			} 
			catch (Exception e) {
				System.out.println("Unable to create the backup.json file:\n" + e.getMessage());
				return;
			}
		}
		// The static backupJson, newRequest and oldRequests are set here for saveBackupFile.
		backupJson = new JSONObject();// JSON Object using to parse backup.json file
		newRequest = new JSONObject();// JSON Object contains the new request (if exists)
		JSONObject requests = new JSONObject();// JSON Object contais all the requests in backup.json file
		// Only the branch that creates a fresh file sets this to true; saveBackupFile then writes
		// the static backup object as it is.
		isNewRequest = false;
		// If the backup.json file is empty
		if (backupJsonFile.length() == 0) {

			// Create a process mode (GUI / CLI) in order to give to the server side the
			// possibility to compare between the both procecess mode
			backupJson.put("CubePRG_GI_PRGMode", "GUI");

			// The mode is stored once at the top level, not inside each request.
			if (!"CubePRG_GI_PRGMode".equals(sType)) {
				newRequest.put(sType, sValue);
			}
			// On a fresh file the first request is always "Request1"; when sType is the mode key,
			// this request is an empty object.
			requests.put("Request1", newRequest);
			backupJson.put("Requests", requests);
			isNewRequest = true;
		} 
		else {// If the backup.json is not empty
			try (FileReader reader = new FileReader(sBackupJsonPath)) {
				JSONObject fileContent = new JSONObject(new JSONTokener(reader));
				requests = fileContent.optJSONObject("Requests");

				if (requests == null) {
					requests = new JSONObject(); // If "Requests" doesn't exist, create a new JSONObject
				}

				// The new request is numbered from the current count, so with three requests it
				// becomes "Request4"; keys are assumed to be contiguous.
				int requestNum = requests.length();

				backupJson = fileContent;
				backupJson.put("CubePRG_GI_PRGMode", "GUI");

				if (!"CubePRG_GI_PRGMode".equals(sType)) {
					newRequest.put(sType, sValue);
				}

				boolean requestExists = false;
				for (String key : requests.keySet()) {
					JSONObject existingRequest = requests.getJSONObject(key);
					// Requests with the same content are stored once, so repeating the same type
					// and value adds nothing.
					if (existingRequest.similar(newRequest)) {
						requestExists = true;
						break;
					}
				}

				if (!requestExists && !newRequest.isEmpty()) {
					requests.put("Request" + (requestNum + 1), newRequest);
					backupJson.put("Requests", requests);
				}
				isNewRequest = false;
			} 
			catch (Exception e) {
				System.out.println("Unable to parse the backup.json file");
				return;
			}
		}
		oldRequests = requests;
		// The whole file is rewritten with 4-space indentation each time.
		try (PrintWriter out = new PrintWriter(new FileWriter(sBackupJsonPath))) {
			out.write(backupJson.toString(4));
		} 
		catch (Exception e) {
			System.out.println("Unable to write to the backup.json file");
		}
	}

	/**
	 * The method saves the Backup.json file
	 */
	public static void saveBackupFile() {
		String sBackupJsonPath = Utility.getProgrammerPath() + "Analytics/Backup.json";

		// When isNewRequest is true, backupJson is written unchanged; otherwise newRequest is
		// added to oldRequests unless an equal request is already there.
		if (!isNewRequest) {

			boolean requestExists = false;
			// Check if newRequest already exists in oldRequests
			for (String key : oldRequests.keySet()) {
				JSONObject existingRequest = oldRequests.getJSONObject(key);
				if (existingRequest.similar(newRequest)) {
					requestExists = true;
					break;
				}
			}

			// If newRequest doesn't exist in oldRequests, add it
			if (!requestExists) {
				// Numbering continues from the count, so with two old requests this adds
				// "Request3".
				int requestNum = oldRequests.length() + 1;
				oldRequests.put("Request" + requestNum, newRequest);
			}

			backupJson.put("Requests", oldRequests);
		}
		try (PrintWriter out = new PrintWriter(new FileWriter(sBackupJsonPath))) {
			out.write(backupJson.toString(4));
		} 
		catch (Exception e) {
			System.out.println("Unable to create Backup.json file");
		}
	}

	/**
	 * The method used to send the requests saved in the backup.json file
	 */
	public static void sendBackupRequest() {
		if (isAnalyticsEnabled() && isServerEnabled() 
			&& AnalyticsAPI.getActivationState().equals(AnalyticsState.ENABLED)) {
			
			String sBackupJsonPath = Utility.getProgrammerPath() + "Analytics/Backup.json";
			File bckupJsonFile = new File(sBackupJsonPath);

			if (bckupJsonFile.exists()) {

				// Check the size of the JSON file
				if (bckupJsonFile.length() > 5000000) {
					if (bckupJsonFile.delete()) {
						System.out.println("Backup json file is too heavy, unable to delete its content");
					}
					return;
				}

				// JSON file is empty
				if (bckupJsonFile.length() == 0) {
					return;
				}

				try (FileReader reader = new FileReader(sBackupJsonPath)) {
					JSONObject fileContent = new JSONObject(new JSONTokener(reader));
					String sPrgMode = fileContent.optString("CubePRG_GI_PRGMode", "");
					JSONObject requests = fileContent.optJSONObject("Requests");
					if (requests != null) {
						for (String key : requests.keySet()) {
							if (key == null) {
								continue;
							}
							// CubePRG_GI_PRGMode
							if (!sPrgMode.isEmpty()) {
								AnalyticsAPI.registerData("CubePRG_GI_PRGMode", sPrgMode);
							}
							// CubePRG_GI_OSArchitecture
							AnalyticsAPI.registerData("CubePRG_GI_OSArchitecture", Utility.detectOSAndArch());
							JSONObject request = requests.optJSONObject(key);
							if (request != null) {
								for (String dataKey : request.keySet()) {
									String sValue = request.optString(dataKey, "");
									AnalyticsAPI.registerData(dataKey, sValue);
								}
								// Entries whose value is not a JSON object are skipped and not
								// flushed.
								AnalyticsAPI.flushAnalyticsData();
							}
						}
					}
				} 
				catch (FileNotFoundException e) {
					System.out.println("Backup.json file not found:\n" + e.getMessage());
				} 
				catch (IOException e) {
					System.out.println("Unable to open the Backup.json file:\n" + e.getMessage());
				} 
				catch (JSONException e) {
					System.out.println("Unable to parse the Backup.json file:\n" + e.getMessage());
				}

				// As in the CLI path, the file is emptied whether or not sending succeeded.
				try (FileChannel fileChannel = FileChannel.open(Paths.get(sBackupJsonPath), StandardOpenOption.WRITE)) {
					fileChannel.truncate(0);
				} 
				catch (IOException e) {
					System.out.println("Unable to send the CLI requests:\n" + e.getMessage());
				}
			}
			else {
				System.out.println("Backup.json file does not exist !");
			}
		} 
		else {
			System.out.println("The Analytics API is not enabled");
		}
	}

	/**
	 * function returns true if the given key exists in isEnableSTM32CUBEPRG or else return is it disbaled through CLI
	 * @param Key_name name to find exists or not.
	 * @return true if the given key exists in isEnableSTM32CUBEPRG or else return is it disbaled through CLI
	 */
	public static boolean isAnalyticsEnabledKeyExists(String Key_name) {
		
		String sVersion = currentPrgVersion.split("-")[0];
		
		// The result is true unless the versioned key reads as empty; then it depends only on the
		// unversioned key being exactly "ENABLED", matched with case.
		boolean bStatus = true;
		String isAnalyticsEnabledKeyExists = "";
		String isDisableCliAnalyticsKey = "";
		
		if (SystemUtils.IS_OS_WINDOWS) {
			// Get the windows configuration
			Preferences prefs = Preferences.userRoot().node("/com/st/library/analyticscore");
			try {
				if (prefs.nodeExists("/com/st/library/analyticscore")) {
					isAnalyticsEnabledKeyExists = prefs.get(Key_name + sVersion, "");
					isDisableCliAnalyticsKey = prefs.get(Key_name, "");
				}
			} catch (BackingStoreException e) {
				e.printStackTrace();
			}
		} 
		else if (SystemUtils.IS_OS_LINUX) {
			isAnalyticsEnabledKeyExists = parsePreferenceFile(Key_name + sVersion);
			isDisableCliAnalyticsKey = parsePreferenceFile(Key_name); 
		}
		else if (SystemUtils.IS_OS_MAC) {
			isAnalyticsEnabledKeyExists = parsePropertyListFile(Key_name + sVersion);
			isDisableCliAnalyticsKey = parsePropertyListFile(Key_name); 
		}
		
		// A null from the macOS reader, meaning no plist file, leaves the result true.
		if ((isAnalyticsEnabledKeyExists != null) && (isAnalyticsEnabledKeyExists.isEmpty()))
		    bStatus = "ENABLED".equals(isDisableCliAnalyticsKey);
		
		return bStatus;
	}
}
