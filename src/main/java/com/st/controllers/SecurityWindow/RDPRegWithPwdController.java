/*
 * Drives the user-facing flow for password-based RDP regression at levels 1 and 2, for the
 * bsLock/bsUnlock key actions and for reading the status and authentication ID. Each action reads
 * key words typed as strings and decodes them with Long.decode, checks their count and length
 * against the device ID, asks for confirmation in a JavaFX dialog, calls the shared Programmer
 * singleton, and reports the outcome through the main window's progress bar. Most actions read the
 * device ID and connection state from the config controller, so both controllers must be injected
 * through the setters before any action runs. Keys are 32-bit words: IDs 1161, 1113 and 1108 (plus
 * 1102, 1103 and 1114 at level 2) take four words, IDs 1154, 1153, 1109, 1170 and 1200 take two,
 * and unused words are passed as zero or a fixed filler. A successful lock or disable also
 * disconnects and reconnects the target.
 */
package com.st.controllers.SecurityWindow;

import com.st.Analytics.AnalyticsManager;
import com.st.api.Programmer;
import com.st.controllers.ConfigController;
import com.st.controllers.MainWindowController;
import com.st.controllers.Translation.LanguageUtility;
import com.st.utility.Utility;

import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.stage.Window;

public class RDPRegWithPwdController {
  
 
 /**
  * Set through setConfigController. All methods except getOEMStatus, bsUnlock and refreshAuthID
  * dereference it, so it must be set before any of them runs.
  */
 private ConfigController configController = null;
 /**
  * Set through setMainController. Every action except getOEMStatus writes progress to it, either
  * directly or from a queued runLater task.
  */
 private MainWindowController mainController = null;
 /**
  * Singleton shared with the rest of the program. Every device call in this class, including
  * status reads, locks, unlocks, disables and key locks, goes through it.
  */
 private final Programmer prog = Programmer.getInstance();

    /**
     * Injection point for the config controller. Without this call, the fields stay null and the
     * first dereference in an action throws.
     */
    public void setConfigController(ConfigController configCtrl)
    {
        configController = configCtrl;
    }

    public void setMainController(MainWindowController mainCtrl)
    {
        mainController = mainCtrl;
    }
    
/**
 * Turns the code from prog.getOEMLockstatus into two padded, translated labels, one for index 0
 * and one for index 1. Codes 1 and 2 behave like single bits and 3 like both bits set. For
 * example, 2 gives "not active" at index 0 and "active" at index 1.
 */
public String[] getOEMStatus(){
    int OEMLockStatus = prog.getOEMLockstatus();
    String[] statusTexts=new String[2];

    switch (OEMLockStatus) {
        case 1:
            statusTexts[0] = "   " +  LanguageUtility.getTranslatedMessage("active");
            statusTexts[1] = "   " +  LanguageUtility.getTranslatedMessage("not active");
            break;
        case 2:
            statusTexts[0] = "   " +  LanguageUtility.getTranslatedMessage("not active");
            statusTexts[1] = "   " +  LanguageUtility.getTranslatedMessage("active");
            break;
        case 3:
            statusTexts[0] = "   " +  LanguageUtility.getTranslatedMessage("active");
            statusTexts[1] = "   " +  LanguageUtility.getTranslatedMessage("active");
            break;
        // Any other code lands here and yields two "not active" labels. That includes 0, negative
        // values and anything above 3.
        default:
            statusTexts[0] = "   " +  LanguageUtility.getTranslatedMessage("not active");
            statusTexts[1] = "   " +  LanguageUtility.getTranslatedMessage("not active");
            break;
    }
    return statusTexts;
}      
 
/**
 * Checks up to four key words for the device's ID group, confirms with the user, then calls
 * prog.LockRDP1. Each word must be exactly 10 characters, such as "0x1234ABCD", which is "0x" plus
 * eight hex digits, one 32-bit word. If the button still reports itself as pressed, the method
 * returns without a dialog or a device call.
 */
public void lockRDP1(Button LockRDP1, String pwdRDP1First,String pwdRDP1Second,String pwdRDP1Third,String pwdRDP1Forth)
{

  // These zero defaults are what prog.LockRDP1 receives for words that are never decoded, such as
  // the third and fourth words on two-word devices.
  long firstQuarterPassword = 0;
  long secondQuarterPassword = 0;
  long thirdQuarterPassword = 0;
  long forthQuarterPassword = 0;

  // The first half rejects a four-word ID with any empty field. The second half rejects any other
  // ID with an empty first or second word. If configController is null, the first half is false
  // and Objects.requireNonNull throws NullPointerException before any popup is shown.
  if(((configController != null && (configController.generalInfo.deviceId == 1161 || configController.generalInfo.deviceId == 1113 || configController.generalInfo.deviceId == 1108) )&&
          (pwdRDP1First.isEmpty() || pwdRDP1Second.isEmpty()||pwdRDP1Third.isEmpty() || pwdRDP1Forth.isEmpty()))||
          (!(Objects.requireNonNull(configController).generalInfo.deviceId == 1161 || configController.generalInfo.deviceId == 1113|| configController.generalInfo.deviceId==1108) && (pwdRDP1First.isEmpty() || pwdRDP1Second.isEmpty()))
          )
   {
      Utility.messagePopup(Alert.AlertType.ERROR,"Your OEM1 key should not be empty","",null,true);
      return;
   }
   
  // Decoding runs before the length checks, so a value such as "0xZZ" reports "Invalid address"
  // rather than a size error. Long.decode accepts "0x", "0X" or "#" for hex, a leading 0 for
  // octal, and plain decimal, each with an optional sign.
  if((!(configController.generalInfo.deviceId == 1161 || configController.generalInfo.deviceId == 1113|| configController.generalInfo.deviceId==1108)))
        {
            // The check above has already returned on an empty first or second word for these IDs,
            // so this test holds whenever it is reached.
            if(!pwdRDP1First.isEmpty() && !pwdRDP1Second.isEmpty())
            {
                try {                
                    firstQuarterPassword = Long.decode(pwdRDP1First);                 
                    secondQuarterPassword = Long.decode(pwdRDP1Second);
                } catch (NumberFormatException nfe) {
                    Utility.messagePopup(Alert.AlertType.ERROR,"Invalid address","",null,true);
                    return;
                }
            }
         }
   else
         {
         if(!pwdRDP1First.isEmpty() && !pwdRDP1Second.isEmpty()&&!pwdRDP1Third.isEmpty() && !pwdRDP1Forth.isEmpty())
            {
                try {                
                    firstQuarterPassword = Long.decode(pwdRDP1First);                 
                    secondQuarterPassword = Long.decode(pwdRDP1Second);
                    thirdQuarterPassword = Long.decode(pwdRDP1Third);
                    forthQuarterPassword = Long.decode(pwdRDP1Forth);
                } catch (NumberFormatException nfe) {
                    Utility.messagePopup(Alert.AlertType.ERROR,"Invalid address","",null,true);
                    return;
                }
            }       
         }
   // The 32-bit size is enforced by length, not by value. "0xFF" decodes but fails here with
   // length 4. A ten-digit decimal such as "1234567890" passes and is sent as that decimal value.
   if (((configController.generalInfo.deviceId == 1161 || configController.generalInfo.deviceId == 1113|| configController.generalInfo.deviceId==1108))&& ((pwdRDP1First.length()!= 10) || (pwdRDP1Second.length()!= 10 ) ||
                    (pwdRDP1Third.length()!= 10) || (pwdRDP1Forth.length()!= 10 )))
    {
        Utility.messagePopup(Alert.AlertType.ERROR,"For U0 and U3 : Your OEM1 key must be composed of 128 bits: first , Second ,Third & forth Size must be 32 bits","",null,true);
        return;
    }
   // Only IDs 1154, 1153, 1109, 1170 and 1200 get the two-word length check. An ID outside both
   // groups goes on with any first and second word that decodes.
   if ((configController.generalInfo.deviceId == 1154 || configController.generalInfo.deviceId == 1153 || configController.generalInfo.deviceId == 1109 || configController.generalInfo.deviceId == 1170 || configController.generalInfo.deviceId == 1200 )&& ((pwdRDP1First.length()!= 10) || (pwdRDP1Second.length()!= 10 )))
    
    {
        Utility.messagePopup(Alert.AlertType.ERROR,"For U5 and WBA : Your OEM1 key must be composed of 64 bits: first & Second Size must be 32 bits","",null,true);
        return;
    }
        
    // Node.isPressed is true only while the button is held down. When that is reported, the method
    // ends without asking and without touching the device.
    if (!LockRDP1.isPressed()) 
        {    
             // The dialog text depends on the key. The words sent to the device are the same
             // whichever text is chosen.
             Alert alert1;
             // an all-0xFFFFFFFF key removes the password regression
             if (
                   	 (((configController.generalInfo.deviceId == 1161 || configController.generalInfo.deviceId == 1113 || configController.generalInfo.deviceId == 1108)) && ((pwdRDP1First.equals("0xFFFFFFFF") || pwdRDP1First.equals("0xffffffff")) && (pwdRDP1Second.equals("0xFFFFFFFF") ||  pwdRDP1Second.equals("0xffffffff")) && (pwdRDP1Third.equals("0xFFFFFFFF") || pwdRDP1Third.equals("0xffffffff")) && (pwdRDP1Forth.equals("0xFFFFFFFF") || pwdRDP1Forth.equals("0xffffffff")) ))||
                     ((configController.generalInfo.deviceId == 1154 || configController.generalInfo.deviceId == 1153 || configController.generalInfo.deviceId == 1109 ||configController.generalInfo.deviceId == 1170 ||configController.generalInfo.deviceId == 1200) && ((pwdRDP1First.equals("0xFFFFFFFF") || pwdRDP1First.equals("0xffffffff")) && (pwdRDP1Second.equals("0xFFFFFFFF") ||  pwdRDP1Second.equals("0xffffffff"))))			
				 )
           {
               alert1 = new Alert(Alert.AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("Remove the RDP regression with password from level 1"));  
           }
            else
           {
               alert1 = new Alert(Alert.AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("Locking the RDP regression from level 1 with a password."));  
           }
            
            alert1.setHeaderText(null);   
            // This ties the dialog to the button's window. The button must be in a scene that is
            // shown, or getScene returns null and this line throws.
            alert1.initOwner(LockRDP1.getScene().getWindow());
            ((Button) alert1.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(LanguageUtility.getTranslatedMessage("Do Not Apply"));
            ((Button) alert1.getDialogPane().lookupButton(ButtonType.OK)).setText(LanguageUtility.getTranslatedMessage("Apply Lock RDP1"));
  
            // showAndWait blocks this handler until the user answers. Any result other than OK or
            // CANCEL, including an empty Optional, falls through with no device call and no
            // progress change.
            Optional<ButtonType> result1 = alert1.showAndWait();
            if(result1.isPresent() && result1.get() == ButtonType.CANCEL) {
                  return;
            } else if(result1.isPresent() && result1.get() == ButtonType.OK) {         
                // The analytics event is sent before the device call, so it records the attempt
                // whatever the outcome.
                AnalyticsManager.sendGuiRequest("CubePRG_PF_RDP_RegressionWithPassword", "true", false);
                // Progress goes to 0 and then -1 before the blocking device call, which runs on
                // this same thread.
                mainController.setProgress(0);
                mainController.setProgress(-1);		
                // A non-zero status is treated as success and zero as failure.
                int lockrdp1Status = prog.LockRDP1(firstQuarterPassword,secondQuarterPassword,thirdQuarterPassword, forthQuarterPassword);
                if (lockrdp1Status != 0) {	
                    // This success update is queued with runLater and runs after the handler
                    // returns. It shows 100%, then disconnects and reconnects the target through
                    // the config controller, in that order.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            mainController.setProgress(1);
                            mainController.percent.setText("100%");
                            configController.disconnect();
                            configController.connect();
                        }
                    });
                } else {
                    // On failure, progress becomes 2 with "0%". The target is not reconnected.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            mainController.setProgress(2);
                            mainController.percent.setText("0%");		
                        }
                    });
                }
            }
          }  
}


/**
 * Unlocks with the same word-count and length rules as lockRDP1. It returns silently when no
 * connection is open. Unlike the lock, a successful unlock does not reconnect the target.
 */
public void unlockRDP1(Button UnlockRDP1, String pwdRDP1First,String pwdRDP1Second,String pwdRDP1Third,String pwdRDP1Forth)
{
  if (!configController.isConnected) return;   
  long firstQuarterPassword = 0;
  long secondQuarterPassword = 0;
  long thirdQuarterPassword = 0;
  long forthQuarterPassword = 0;
  
  // The body runs only if a four-word ID has no empty word, and the ID is one of 1161, 1113, 1170,
  // 1200 or 1108 or both first words are filled. Example: ID 1170 with an empty first field
  // enters, skips decoding, and is rejected by the two-word length check (length 0). ID 1154 with
  // the same input goes to the "should not be empty" branch.
  if(!(((configController.generalInfo.deviceId == 1161|| configController.generalInfo.deviceId == 1113|| configController.generalInfo.deviceId == 1108)) && ((pwdRDP1First.isEmpty() || pwdRDP1Second.isEmpty()||pwdRDP1Third.isEmpty() || pwdRDP1Forth.isEmpty())))&&(
		    ((configController.generalInfo.deviceId == 1161 || configController.generalInfo.deviceId == 1113|| configController.generalInfo.deviceId == 1170|| configController.generalInfo.deviceId == 1200 || configController.generalInfo.deviceId == 1108)||(!pwdRDP1First.isEmpty() && !pwdRDP1Second.isEmpty())))) 
   {   
    if((!(configController.generalInfo.deviceId == 1161 || configController.generalInfo.deviceId == 1113|| configController.generalInfo.deviceId == 1108)))
        {
         if(!pwdRDP1First.isEmpty() && !pwdRDP1Second.isEmpty())
            {
                try {  
                    firstQuarterPassword = Long.decode(pwdRDP1First);                 
                    secondQuarterPassword = Long.decode(pwdRDP1Second);
                } catch (NumberFormatException nfe) {
                    Utility.messagePopup(Alert.AlertType.ERROR,"Invalid address","",null,true);
                    return;
                }
            } 
        }
    else // U0 / U3: four-word key
       {
            // There is no emptiness test here because the entry condition already excluded empty
            // words for these IDs.
            try {
                firstQuarterPassword = Long.decode(pwdRDP1First);                    
                secondQuarterPassword = Long.decode(pwdRDP1Second);
                thirdQuarterPassword = Long.decode(pwdRDP1Third);
                forthQuarterPassword = Long.decode(pwdRDP1Forth);       
            } catch (NumberFormatException nfe) {
                Utility.messagePopup(Alert.AlertType.ERROR,"Invalid address","",null,true);
                return;
            }
        }
       // These are the same 10-character length rules as in lockRDP1, applied after decoding.
       if(((configController.generalInfo.deviceId == 1161 || configController.generalInfo.deviceId == 1113|| configController.generalInfo.deviceId == 1108))&&(pwdRDP1First.length()!= 10 || pwdRDP1Second.length()!= 10 || pwdRDP1Third.length()!= 10 || pwdRDP1Forth.length()!= 10))
    {  
        Utility.messagePopup(Alert.AlertType.ERROR,"For U0 and U3 : Your OEM1 key must be composed of 128 bits: first, Second, Third & Forth Size must be  32 bits","",null,true);
        return;
    }
    if ((configController.generalInfo.deviceId == 1154 || configController.generalInfo.deviceId == 1153 || configController.generalInfo.deviceId == 1109 ||configController.generalInfo.deviceId == 1170 ||configController.generalInfo.deviceId == 1200) &&(pwdRDP1First.length()!= 10 || pwdRDP1Second.length()!= 10))
    {  
        Utility.messagePopup(Alert.AlertType.ERROR,"For U5 and WBA: Your OEM1 key must be composed of 64 bits: first & Second Size must be 32 bits","",null,true);  
        return;
    }
    // This is the same pressed-button guard as in lockRDP1. The dialog only asks for confirmation;
    // the key was checked above.
    if (!UnlockRDP1.isPressed()) 
      {
        Alert alert1 = new Alert(Alert.AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("Unlocking the RDP regression from level 1 with a password."));  
        alert1.setHeaderText(null);   
        alert1.initOwner(UnlockRDP1.getScene().getWindow());
        ((Button) alert1.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(LanguageUtility.getTranslatedMessage("Do Not Apply"));
        ((Button) alert1.getDialogPane().lookupButton(ButtonType.OK)).setText(LanguageUtility.getTranslatedMessage("Apply Unlock RDP1"));
        Optional<ButtonType> result1 = alert1.showAndWait();
        if(result1.isPresent() && result1.get() == ButtonType.CANCEL) {
                return;
        } else if(result1.isPresent() && result1.get() == ButtonType.OK) {		 
            AnalyticsManager.sendGuiRequest("CubePRG_PF_RDP_RegressionWithPassword", "true", false);
            mainController.setProgress(0);
            mainController.setProgress(-1);
            // A non-zero status counts as success. Only the progress is updated and the connection
            // is left as it is.
            int unlockrdp1Status = prog.UnLockRDP1(firstQuarterPassword,secondQuarterPassword,thirdQuarterPassword,forthQuarterPassword);
            if (unlockrdp1Status != 0) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                    mainController.setProgress(1);
                    mainController.percent.setText("100%");
                    }
                });
            } 
            else {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                        mainController.setProgress(2);
                        mainController.percent.setText("0%");		
                    }
                });
            }	
        }
      }
    } 
    else
    {   
     Utility.messagePopup(Alert.AlertType.ERROR,"Your OEM1 key should not be empty","",null,true);          
    }
}

/**
 * Asks for confirmation and calls prog.DisablePswdRDP1 without any key. It returns that call's
 * status, or 0 when no call is made.
 */
public int disablePasswordRDP1(Button DisablePswdRDP1)
{
    // This stays 0 unless the user confirms. A cancel, a pressed button and a device status of 0
    // therefore all return 0 to the caller.
    int disablePasswordRDP1=0;
  if (!DisablePswdRDP1.isPressed())
   {
      Alert alert1 = new Alert(Alert.AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("Disable the RDP regression with a password."));  
      alert1.setHeaderText(null);   
      alert1.initOwner(DisablePswdRDP1.getScene().getWindow());
      ((Button) alert1.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(LanguageUtility.getTranslatedMessage("Do Not Apply"));
      ((Button) alert1.getDialogPane().lookupButton(ButtonType.OK)).setText(LanguageUtility.getTranslatedMessage("Apply"));

      Optional<ButtonType> result1 = alert1.showAndWait();
      if(result1.isPresent() && result1.get() == ButtonType.CANCEL) {
            return 0;
      } else if(result1.isPresent() && result1.get() == ButtonType.OK) {
            mainController.setProgress(0);
            mainController.setProgress(-1);
            // A non-zero status shows 100% and reconnects the target through queued runLater work,
            // as after a successful lock.
            disablePasswordRDP1 = prog.DisablePswdRDP1();
            if (disablePasswordRDP1 != 0) {
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    mainController.setProgress(1);
                                    mainController.percent.setText("100%");
                                    configController.disconnect();
                                    configController.connect();
                               }
                            });

                         } else {
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                   mainController.setProgress(2);
                                   mainController.percent.setText("0%");		
                               }
                        });
                  }	
       }
    }
    return disablePasswordRDP1;
}

/**
 * Sends the bs key unlock through prog.bsLock with false as its second argument. It has no
 * confirmation dialog and no pressed-button guard. It runs only while no device connection is open
 * and needs a 10-character key. A true result shows 100%; false shows 0%.
 */
public void bsUnlock(Button BsUnlock, String bsKey)
{
	boolean status = false;
	// A return value of 1 is treated as connected and stops the action. Any other value lets it go
	// on.
	int conx = prog.checkDeviceConnection();
	
	if (conx == 1)
    {
    	Utility.messagePopup(Alert.AlertType.ERROR,"Bskey transition is possible only in RDP2 with boundray scan, Please disconnect to perform this action","Error",null,true);
    	return;
    }
	
	// Here the length is checked before decoding, the reverse of the RDP methods. Both failures
	// show the same "Invalid address" text through showAlert.
	if (bsKey.length()!= 10) {
        showAlert(BsUnlock.getScene().getWindow(), "Invalid address");
        return;
    }
	long bsKeyLong = 0;
	try {
        bsKeyLong = Long.decode(bsKey);
    } catch (NumberFormatException nfe) {
        showAlert(BsUnlock.getScene().getWindow(), "Invalid address");
        return;
    }
		        
	status = prog.bsLock(bsKeyLong, false);
	
	if (!status) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
            mainController.setProgress(2);
            mainController.percent.setText("0%");
            }
        });
	} else {
         Platform.runLater(new Runnable() {
            @Override
            public void run() {
            mainController.setProgress(1);
            mainController.percent.setText("100%");
            }
        });
	}
    
}

/**
 * Checks the key's length and then its decoding, in that order. It then requires an open
 * connection and calls prog.bsLock with true only for IDs 1102, 1103 and 1114.
 */
public void bsLock(Button BsLock, String bsKey)
{
	boolean status = false;
	
	if (bsKey.length()!= 10) {
        showAlert(BsLock.getScene().getWindow(), "Invalid address");
        return;
    }
	
	long bsKeyLong = 0;
	
	try {
        bsKeyLong = Long.decode(bsKey);
    } catch (NumberFormatException nfe) {
        showAlert(BsLock.getScene().getWindow(), "Invalid address");
        return;
    }
	
	if(!configController.isConnected) {
		showAlert(BsLock.getScene().getWindow(), "Connection must be established !");
		return;
	}								

	// For any other ID, status stays false, so the 0% failure display appears without any call to
	// the device.
	if((configController.generalInfo.deviceId == 1102 || configController.generalInfo.deviceId == 1103 || configController.generalInfo.deviceId == 1114 ))
	{
		if(!bsKey.isEmpty()) {
			try {
				bsKeyLong = Long.decode(bsKey);
			} 
			catch (NumberFormatException nfe) {
				showAlert(BsLock.getScene().getWindow(), "Invalid address");
				return;
			}
		}
		status = prog.bsLock(bsKeyLong, true);
	}
    

	// A false status comes either from prog.bsLock or from an ID outside the gate above. Both show
	// 2 and "0%".
	if (!status) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
            mainController.setProgress(2);
            mainController.percent.setText("0%");
            }
        });
	} else {
         Platform.runLater(new Runnable() {
            @Override
            public void run() {
            mainController.setProgress(1);
            mainController.percent.setText("100%");
            }
        });
	}
}

/**
 * Works like lockRDP1 for level 2. It returns silently when no connection is open. Its four-word
 * group also includes IDs 1102, 1103 and 1114.
 */
public void lockRDP2(Button LockRDP2, String pwdRDP2First,String pwdRDP2Second,String pwdRDP2Third,String pwdRDP2Forth)
{

  long firstQuarterPassword = 0;
  long secondQuarterPassword = 0;
  long thirdQuarterPassword = 0;
  long forthQuarterPassword = 0;
  
  if(!configController.isConnected) {
      return;
  }  

  // This stops only when both first words are empty. Partly filled input goes on with undecoded
  // words left at 0 and is caught by the length checks. Example: ID 1153 with first "0x12345678"
  // and an empty second word skips decoding and fails the two-word length check.
  if (pwdRDP2First.isEmpty() && pwdRDP2Second.isEmpty())
     {
      Utility.messagePopup(Alert.AlertType.ERROR,"Your OEM2 key should not be empty","",null,true);
      return;
     }   
  if(!(configController.generalInfo.deviceId == 1161|| configController.generalInfo.deviceId == 1113|| configController.generalInfo.deviceId == 1108 || configController.generalInfo.deviceId == 1102 || configController.generalInfo.deviceId == 1103 || configController.generalInfo.deviceId == 1114))
        {
         if(!pwdRDP2First.isEmpty() && !pwdRDP2Second.isEmpty())
            {
                try {             
                    firstQuarterPassword = Long.decode(pwdRDP2First);                 
                    secondQuarterPassword = Long.decode(pwdRDP2Second);
                } catch (NumberFormatException nfe) {
                    Utility.messagePopup(Alert.AlertType.ERROR,"Invalid address","",null,true);
                    return;
                }
            } 
        }
    else // U0 / U3 / C5: four-word key
    {
    // All four words are decoded only when all four are filled. Otherwise the four-word length
    // check below rejects the input.
    if(!pwdRDP2First.isEmpty() && !pwdRDP2Second.isEmpty()&&!pwdRDP2Third.isEmpty() && !pwdRDP2Forth.isEmpty())
       {
            try {             
                firstQuarterPassword = Long.decode(pwdRDP2First);                 
                secondQuarterPassword = Long.decode(pwdRDP2Second);
                thirdQuarterPassword = Long.decode(pwdRDP2Third);
                forthQuarterPassword = Long.decode(pwdRDP2Forth);
            } catch (NumberFormatException nfe) {
                Utility.messagePopup(Alert.AlertType.ERROR,"Invalid address","",null,true);
                return;
            }
        } 
    }
    // The four-word length check covers the wider level-2 group, so IDs 1102, 1103 and 1114 also
    // need four 10-character words.
    if(((configController.generalInfo.deviceId == 1161 || configController.generalInfo.deviceId == 1113|| configController.generalInfo.deviceId == 1108 || configController.generalInfo.deviceId == 1102 || configController.generalInfo.deviceId == 1103 || configController.generalInfo.deviceId == 1114))&&((pwdRDP2First.length()!= 10) || (pwdRDP2Second.length()!= 10 )||(pwdRDP2Third.length()!= 10) || (pwdRDP2Forth.length()!= 10 )))
    {
        Utility.messagePopup(Alert.AlertType.ERROR,"For U0, U3 and C5 : Your OEM2 key must be composed of 128 bits: first, Second, Third & Forth Size must be 32 bits","",null,true);
        return;
    }

    if ( (configController.generalInfo.deviceId == 1154 || configController.generalInfo.deviceId == 1153 || configController.generalInfo.deviceId == 1109 || configController.generalInfo.deviceId == 1170 || configController.generalInfo.deviceId == 1200 )&& ((pwdRDP2First.length()!= 10) || (pwdRDP2Second.length()!= 10 )))
    {
        Utility.messagePopup(Alert.AlertType.ERROR," For U5 and WBA: Your OEM1 key must be composed of 64 bits: first & Second Size must be 32 bits","",null,true);
        return;
    }    

  if (!LockRDP2.isPressed()) 
     {    
       // compareToIgnoreCase also matches "0XFFFFFFFF" and mixed case, unlike the equals checks in
       // lockRDP1. IDs 1102, 1103 and 1114 appear in neither clause, so they always get the
       // locking text.
       Alert alert1;
	 
       // an all-0xFFFFFFFF key removes the password regression
       if (    
       	   ((configController.generalInfo.deviceId == 1161 || configController.generalInfo.deviceId == 1113|| configController.generalInfo.deviceId == 1108 ) && (pwdRDP2First.compareToIgnoreCase("0xFFFFFFFF")==0 && pwdRDP2Second.compareToIgnoreCase("0xFFFFFFFF")==0 && pwdRDP2Third.compareToIgnoreCase("0xFFFFFFFF")==0 && pwdRDP2Forth.compareToIgnoreCase("0xFFFFFFFF")==0)) ||
             ((configController.generalInfo.deviceId == 1154 || configController.generalInfo.deviceId == 1153 || configController.generalInfo.deviceId == 1109 || configController.generalInfo.deviceId == 1170 || configController.generalInfo.deviceId == 1200) && (pwdRDP2First.compareToIgnoreCase("0xFFFFFFFF")==0 && pwdRDP2Second.compareToIgnoreCase("0xFFFFFFFF")==0))
			)
		{	
            alert1 = new Alert(Alert.AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("Remove the RDP regression with password from level 2"));   
         } 
       else
       {
        alert1 = new Alert(Alert.AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("Locking the RDP regression from level 2 with a password.")); 
       }
       alert1.setHeaderText(null);   
       alert1.initOwner(LockRDP2.getScene().getWindow());
       ((Button) alert1.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(LanguageUtility.getTranslatedMessage("Do Not Apply"));
       ((Button) alert1.getDialogPane().lookupButton(ButtonType.OK)).setText(LanguageUtility.getTranslatedMessage("Apply Lock RDP2"));
       Optional<ButtonType> result1 = alert1.showAndWait();
       if(result1.isPresent() && result1.get() == ButtonType.CANCEL) {
             return;
       } else if(result1.isPresent() && result1.get() == ButtonType.OK) {		 
             AnalyticsManager.sendGuiRequest("CubePRG_PF_RDP_RegressionWithPassword", "true", false);
             mainController.setProgress(0);
             mainController.setProgress(-1);
		
             // A non-zero status counts as success and leads to the queued disconnect and
             // reconnect.
             int lockrdp2Status = prog.LockRDP2(firstQuarterPassword, secondQuarterPassword, thirdQuarterPassword, forthQuarterPassword);                     
             if (lockrdp2Status != 0) { 
                 Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                    mainController.setProgress(1);
                    mainController.percent.setText("100%");
                    configController.disconnect();
                    configController.connect();
                    }
                 });
             } else {
                    Platform.runLater(new Runnable() {
                       @Override
                       public void run() {
                       mainController.setProgress(2);
                       mainController.percent.setText("0%");	
                    }
                 });
              }	
          }
	}
}

/**
 * Unlocks level 2 with a word count given by iPwdNbr (2 or 4) rather than by device ID. It can run
 * with or without an open connection. The index of the last access port is passed to the device
 * call.
 */
public void unlockRDP2(Button UnlockRDP2, String pwdRDP2First,String pwdRDP2Second,String pwdRDP2Third,String pwdRDP2Forth,int iPwdNbr)
{
    // Selecting the last entry also changes the visible selection in the config controller's list.
    // If the list is empty, nothing is selected and getSelectedIndex returns -1.
    configController.accessPort.getSelectionModel().selectLast();
    int AP =  configController.accessPort.getSelectionModel().getSelectedIndex();

  long firstQuarterPassword = 0;
  long secondQuarterPassword = 0;
  long thirdQuarterPassword = 0;
  long forthQuarterPassword = 0;
  
  // For IDs 1102, 1103 and 1114, an open connection is closed first. The isConnected test below is
  // read after that disconnect.
  if(configController.isConnected)
  	if(((configController.generalInfo.deviceId == 1102 || configController.generalInfo.deviceId == 1103 || configController.generalInfo.deviceId == 1114) ))
  	   configController.disconnect();
  
  if(configController.isConnected)
      {
        // The empty-key popup appears only when every field used by the given iPwdNbr is empty. An
        // iPwdNbr other than 2 or 4 skips it.
        if((pwdRDP2First.isEmpty() && pwdRDP2Second.isEmpty() && iPwdNbr == 2)  || (pwdRDP2First.isEmpty() && pwdRDP2Second.isEmpty()&&pwdRDP2Third.isEmpty() && pwdRDP2Forth.isEmpty()&& iPwdNbr == 4))
          {
            Utility.messagePopup(Alert.AlertType.ERROR,"Your OEM2 key should not be empty","",null,true);
            return;
          }

        // This four-word decode needs iPwdNbr 4 and all four fields filled. Partly filled
        // four-word input leaves zeros, which the length checks reject.
        if(!pwdRDP2First.isEmpty() && !pwdRDP2Second.isEmpty()&&!pwdRDP2Third.isEmpty() && !pwdRDP2Forth.isEmpty()&& iPwdNbr == 4)
            {
                try {             
                    firstQuarterPassword = Long.decode(pwdRDP2First);                 
                    secondQuarterPassword = Long.decode(pwdRDP2Second);
                    thirdQuarterPassword = Long.decode(pwdRDP2Third);
                    forthQuarterPassword = Long.decode(pwdRDP2Forth);
                } catch (NumberFormatException nfe) {
                    Utility.messagePopup(Alert.AlertType.ERROR,"Invalid address","",null,true);
                    return;
                }
            }     
        else if(!pwdRDP2First.isEmpty() && !pwdRDP2Second.isEmpty()&& iPwdNbr == 2)
            {
                // two-word key: upper words get the same filler as when not connected
                try {
                    firstQuarterPassword = Long.decode(pwdRDP2First);
                    secondQuarterPassword = Long.decode(pwdRDP2Second);
                    thirdQuarterPassword = Long.decode("0xBADDBADD");
                    forthQuarterPassword = Long.decode("0xBADDBADD");
                } catch (NumberFormatException nfe) {
                    Utility.messagePopup(Alert.AlertType.ERROR,"Invalid address","",null,true);
                    return;
                }
            }
        }
    else
        {
            // The not-connected branch has no empty-key popup. Example: iPwdNbr 4 with the third
            // field empty takes the two-word path below and decodes the filler, then the four-word
            // length check rejects the third word for its length of 0.
            if(!pwdRDP2First.isEmpty() && !pwdRDP2Second.isEmpty()&&!pwdRDP2Third.isEmpty() && !pwdRDP2Forth.isEmpty()&& iPwdNbr == 4)
              {
                try {             
                    firstQuarterPassword = Long.decode(pwdRDP2First);                 
                    secondQuarterPassword = Long.decode(pwdRDP2Second);
                    thirdQuarterPassword = Long.decode(pwdRDP2Third);
                    forthQuarterPassword = Long.decode(pwdRDP2Forth);
                } catch (NumberFormatException nfe) {
                    Utility.messagePopup(Alert.AlertType.ERROR,"Invalid address","",null,true);
                    return;
                }
              } 
            else
            { 
                // two-word key: upper words get a filler value
                if(!pwdRDP2First.isEmpty() && !pwdRDP2Second.isEmpty() )  
                  {
                    try {             
                        firstQuarterPassword = Long.decode(pwdRDP2First);                 
                        secondQuarterPassword = Long.decode(pwdRDP2Second);
                        thirdQuarterPassword = Long.decode("0xBADDBADD");
                        forthQuarterPassword = Long.decode("0xBADDBADD");
                    } catch (NumberFormatException nfe) {
                        Utility.messagePopup(Alert.AlertType.ERROR,"Invalid address","",null,true);
                        return;
                    }
                }
            }
        }  
// The length rules depend on iPwdNbr, not on the device ID. Values other than 2 and 4 skip both
// checks.
if((iPwdNbr == 4) && ((pwdRDP2First.length()!= 10) || (pwdRDP2Second.length()!= 10 )||(pwdRDP2Third.length()!= 10) || (pwdRDP2Forth.length()!= 10 )))
    {
        Utility.messagePopup(Alert.AlertType.ERROR,"For U0, U3 and C5 : Your OEM2 key must be composed of 128 bits: first , Second, third & forth Size must be 32 bits ","",null,true);
        return;
    }
if((iPwdNbr == 2) &&((pwdRDP2First.length()!= 10) || (pwdRDP2Second.length()!= 10 )))
    {
        Utility.messagePopup(Alert.AlertType.ERROR,"For U5 and WBA: Your OEM1 key must be composed of 64 bits: first & Second Size must be 32 bits ","",null,true);
        return;
    }
// This is the same pressed-button guard and confirmation flow as the other actions.
if(!UnlockRDP2.isPressed())
{ 
       Alert alert1 = new Alert(Alert.AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("Unlocking the RDP regression from level 2 with a password."));
       alert1.setHeaderText(null);   
       alert1.initOwner(UnlockRDP2.getScene().getWindow());
       ((Button) alert1.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(LanguageUtility.getTranslatedMessage("Do Not Apply"));
       ((Button) alert1.getDialogPane().lookupButton(ButtonType.OK)).setText(LanguageUtility.getTranslatedMessage("Apply Unlock RDP2")); 
       Optional<ButtonType> result1 = alert1.showAndWait();
       if(result1.isPresent() && result1.get() == ButtonType.CANCEL) {
             return;
       } else if(result1.isPresent() && result1.get() == ButtonType.OK) {
            AnalyticsManager.sendGuiRequest("CubePRG_PF_RDP_RegressionWithPassword", "true", false); 
            mainController.setProgress(0);
            mainController.setProgress(-1);
            int unlockrdp2Status = 0;
            // The target type selects the flow. The matching config is synchronized before either
            // unlock call, and both calls receive the access-port index AP.
            if (configController.isJlinkTarget())
                  {
                	configController.synchronizeJLinkConfig();
                    unlockrdp2Status = prog.UnLockRDP2Jlink(firstQuarterPassword, secondQuarterPassword,thirdQuarterPassword, forthQuarterPassword, AP);
                  }
            else
                  {
                	// The interface is created without opening a connection before UnLockRDP2
                	// runs.
                	configController.synchronizeStlinkConfig();
                	prog.CreateTargetInterfaceWithoutConnection("STLINK");
                    unlockrdp2Status = prog.UnLockRDP2(firstQuarterPassword, secondQuarterPassword,thirdQuarterPassword, forthQuarterPassword, AP);
                  }
                    
                  // A non-zero status counts as success. Only the progress is updated and no
                  // reconnect follows.
                  if (unlockrdp2Status != 0) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                        mainController.setProgress(1);
                        mainController.percent.setText("100%");                              
                        }
                    });
                    // J-Link targets ask the user for a power cycle
                    if (configController.isJlinkTarget()) {
                            Alert message = new Alert(Alert.AlertType.INFORMATION, LanguageUtility.getTranslatedMessage("Please perform a power cycle by powering off then on your device."));
                            message.setHeaderText("JLink - External Power");
                            message.initOwner(UnlockRDP2.getScene().getWindow());
                            // This uses the same minimum-height setting as showAlert, so the
                            // message is not clipped.
                            message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
                            message.showAndWait();
                    }
                  } 
                  else {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                mainController.setProgress(2);
                                mainController.percent.setText("0%");		
                            }
                        });
                  }						
         }
  }
}


/**
 * Same flow as disablePasswordRDP1, at level 2. It returns the device status when confirmed and 0
 * otherwise, and reconnects after a non-zero status.
 */
public int disablePasswordRDP2(Button DisablePswdRDP2)
{
    int DisablePasswordRDP2=0;
  if (!DisablePswdRDP2.isPressed())
   {
      Alert alert1 = new Alert(Alert.AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("Disable the RDP regression with a password."));
      alert1.setHeaderText(null);   
      alert1.initOwner(DisablePswdRDP2.getScene().getWindow());
      ((Button) alert1.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(LanguageUtility.getTranslatedMessage("Do Not Apply"));
      ((Button) alert1.getDialogPane().lookupButton(ButtonType.OK)).setText(LanguageUtility.getTranslatedMessage("Apply"));

      Optional<ButtonType> result1 = alert1.showAndWait();
      if(result1.isPresent() && result1.get() == ButtonType.CANCEL) 
        {
            return 0;
        } 
        else {
              if(result1.isPresent() && result1.get() == ButtonType.OK) 
                {
             
                mainController.setProgress(0);
                mainController.setProgress(-1);
                // Any non-zero status is treated as success.
                DisablePasswordRDP2 = prog.DisablePswdRDP2();
                if (DisablePasswordRDP2 != 0) { 
                
                            Platform.runLater(new Runnable() {
                              @Override
                              public void run() {
                                mainController.setProgress(1);
                                mainController.percent.setText("100%");	
                                configController.disconnect();
                                configController.connect();
                              }
                            });
                } 
             
          else { 
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                        mainController.setProgress(2);
                        mainController.percent.setText("0%");		
                        }
                    });
               }	
            }
         }
  }
    return DisablePasswordRDP2;
}

/**
 * Reads the authentication ID before resetting the progress, then shows it in upper-case hex.
 * Example: 26 becomes "1a" and is shown as "0x1A". A value of 0 shows "0x---" with the failure
 * progress. A value of 255 shows "0x---" with no further progress update after -1.
 */
public void refreshAuthID(TextField AuthID)
{
 int getAuthID = prog.getAuthID();
 mainController.setProgress(0);
 mainController.setProgress(-1);
 if (getAuthID != 0) {
     if(getAuthID==255){
        AuthID.setText("0x"+"---"); 
     }
     else{
         // Integer.toHexString treats negative values as unsigned 32-bit, so -1 would be shown as
         // "0xFFFFFFFF".
         String temp = Integer.toHexString(getAuthID);
         temp = temp.toUpperCase();
         temp = "0x" + temp;
         // The text field is set directly on the calling thread, while the progress update is
         // queued with runLater.
         AuthID.setText(temp);
           
         Platform.runLater(new Runnable() {
             @Override
             public void run() {
                 mainController.setProgress(1);
                 mainController.percent.setText("100%");	
            }
         });
     }
 } else {
   	AuthID.setText("0x"+"---"); 
        
   	Platform.runLater(new Runnable() {
        @Override
        public void run() {
            mainController.setProgress(2);
            mainController.percent.setText("0%");		
        }
   	});
 }			
}

/**
 * Shows a modal error owned by the given window and blocks until it is closed.
 */
private void showAlert(Window win, String message) {
    Alert alert = new Alert(Alert.AlertType.ERROR, message);
    alert.setHeaderText(null);
    alert.initOwner(win);
    // Double.NEGATIVE_INFINITY is the value of Region.USE_PREF_SIZE, so the pane's minimum height
    // follows its preferred height and long text is not cut off.
    alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
    alert.showAndWait();
}

    private int getUint32tValue(String qsValue)
    {
        int result = 0;
        if (qsValue.startsWith("0x")) 
        {
            result = Integer.parseUnsignedInt(qsValue.substring(2), 16);
        } else 
        {
            result = Integer.parseInt(qsValue);
        }
        return result;
    }
    
}
