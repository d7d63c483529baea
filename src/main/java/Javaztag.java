/*
 * Sends spoken messages from a MIDP phone to a remote text-to-speech HTTP service, and keeps up to
 * ten device profiles in one record store. The user picks a first part (the sender) from one list
 * and a second part (the message) from another, and can edit both on a form. Send joins the two
 * parts, percent-encodes them and issues an HTTP GET on a background thread, whose reply is shown
 * as an alert. Each profile's serial, token, name, voice and preset texts live in a block of 100
 * records, and record 1 holds the active profile number; load_nabazparam and save_nabazparam move
 * them between the store and shared StringBuffer fields. List titles and entries are built from
 * those buffers, so every change of profile, voice or settings is followed by erase_screens and
 * init_screens.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Acts as the command listener for every screen and as the Runnable for the send thread, so both
 * work on the same buffer fields.
 */
public class Javaztag extends MIDlet implements Runnable, CommandListener {

    /**
     * Every request is this prefix followed by the key, token, sn and tts parameters built in
     * run(), then a voice suffix.
     */
    private static String urlRoot			=   "http://api.nabaztag.com/vl/FR/api.jsp?";
    /**
     * These seed values are written only into the first profile block, and only when the store is
     * first filled; other profiles start from empty records.
     */
    private static String default_currentnabaz =    "1";
    /**
     * Sent as the key parameter for every profile; unlike the serial and token, it is not editable
     * and not stored.
     */
    private static String default_clef		=   "YOUR_API_KEY";
    private static String default_sn		=   "YOUR_SERIAL_NUMBER";
    private static String default_token	=   "YOUR_TOKEN";
    private static String default_name		=   "Mozzarelle";
    /**
     * run() picks the first suffix only when the voice buffer is exactly "Bruno"; any other value,
     * empty included, picks the second.
     */
    private static String urlSuffix_fr		=   "&voice=bruno22k";
    private static String urlSuffix_us		=   "&voice=ryan22k";
    private static String default_Sender1	=   "Message de XX: ";
    private static String default_Sender2	=   "Message de YY: ";
    private static String default_Sender3	=   " ";
    private static String default_Msg1		=   "Je suis parti faire une course";
    private static String default_Msg2		=   "Je suis en retard!";
    private static String default_Msg3		=   "Gros bisous!";
    private static String default_Msg4		=   " ";
    private static String default_help = "Vous pouvez configurer plusieurs lapins en passant de l'un à l'autre (Prev. et Next). Chaque nabaztag est composé de paramètres de messages par défaut (pour accélérer la saisie des messages), de son serial number et de son token (voir www.nabaztag.com). Le programme se souvient du dernier message envoyé, pour vous faciliter la vie. Chaque message est ainsi composé de deux parties, qui seront jointes pour former le message final: Bruno en français, Ryan en anglais. Demandez-moi le token de Mozzarelle pour m'envoyer des messages! N'hésitez pas pour toute suggestion: auteur@mail.example.";
    private static String default_langue = "Bruno";
    private static String nabaznumberstring;
    private static ImageItem imageItem;
    
    /**
     * Scratch buffers filled from the chosen list entry and used as the starting text of the new
     * MessageFrom and MessageBody fields.
     */
    private StringBuffer defaultMsg;
    private StringBuffer defaultSender;
    private StringBuffer buffer;
    
    private StringBuffer langue;
    private Integer nabaznumber;
    private int numberofnabaztags = 1;
    /**
     * Text form of currentnabaz_i, written to record 1 so the active profile survives a restart.
     */
    private StringBuffer currentnabaz;
    /**
     * Active profile number, kept between 1 and 10 by the next and previous commands; it picks the
     * record block used by load and save.
     */
    private int currentnabaz_i;
    private StringBuffer sn;
    private StringBuffer token;
    private StringBuffer name;
    private StringBuffer Sender1;
    private StringBuffer Sender2;
    /**
     * Sender3 and Msg4 hold the last sender and message actually sent, and they are offered again
     * as list entries.
     */
    private StringBuffer Sender3;
    private StringBuffer Msg1;
    private StringBuffer Msg2;
    private StringBuffer Msg3;
    private StringBuffer Msg4;
    private TextField fieldsn;
    private TextField fieldtoken;
    private TextField fieldname;
    private TextField fieldSender1;
    private TextField fieldSender2;
    private TextField fieldMsg1;
    private TextField fieldMsg2;
    private TextField fieldMsg3;

    private static final String RECORD_STORE_NAME = "database";
    private RecordStore database;
    private Display myDisplay = null;    
    private Form requestScreen;    
    private Form setOptions;        
    /**
     * Recreated on each list pick and appended to requestScreen; run() reads their text, so they
     * must still be set when the send thread builds its message.
     */
    private TextField MessageBody;
    private TextField MessageFrom;
    private List SelectionText;
    private List SelectionFrom;
    private String[] menuItems;
    private Alert alert;    
    Command sendCommand, exitCommand, backCommand, settingsCommand, validCommand,nextNabazCommand,prevNabazCommand,helpCommand,switchlangCommand;

    public Javaztag() {        
        System.out.println("debut du constructeur");
        System.out.println("debut de l'initialisation des donnees");
        
        // Every buffer starts empty, and later code fills it with setLength and append, so the
        // screens and the save code keep working on the same objects.
        defaultMsg=new StringBuffer("");
        defaultMsg.setLength(0);
        defaultSender=new StringBuffer("");
        defaultSender.setLength(0);
        
        currentnabaz=new StringBuffer("");
        currentnabaz.setLength(0);
        langue=new StringBuffer("");
        langue.setLength(0);
        sn=new StringBuffer("");
        sn.setLength(0);
        token=new StringBuffer("");
        token.setLength(0);
        name=new StringBuffer("");
        name.setLength(0);
        
        Sender1=new StringBuffer("");
        Sender1.setLength(0);
        Sender2=new StringBuffer("");
        Sender2.setLength(0);
        Sender3=new StringBuffer("");
        Sender3.setLength(0);
        Msg1=new StringBuffer("");
        Msg1.setLength(0);
        Msg2=new StringBuffer("");
        Msg2.setLength(0);
        Msg3=new StringBuffer("");
        Msg3.setLength(0);
        Msg4=new StringBuffer("");
        Msg4.setLength(0);
        
        try {
            // The second argument creates the store when it does not exist.
            database = RecordStore.openRecordStore(RECORD_STORE_NAME, true);                        
            System.out.println("database cree ou ouverte");
            int nr=database.getNumRecords();
            // Fewer than 10 records is treated as a fresh store. It gets 1000 empty records,
            // enough for ten blocks of 100 (the highest id used is 900+23 = 923), and then the
            // defaults are stored as profile 1.
            if (nr<10){
                for (int i=0;i<1000;i++){
                    database.addRecord(null,0,0);
                }
                
                nabaznumber=new Integer(1);
                currentnabaz.append(default_currentnabaz);
                currentnabaz_i=1;
                sn.append(default_sn);
                token.append(default_token);  
                langue.append(default_langue);
                name.append(default_name);
                Sender1.append(default_Sender1);
                Sender2.append(default_Sender2);
                Sender3.append(default_Sender3);
                Msg1.append(default_Msg1);
                Msg2.append(default_Msg2);
                Msg3.append(default_Msg3);
                Msg4.append(default_Msg4);
                
                save_nabazparam();
                System.out.println("Elements initiaux sauvegardes en base");
                
            }
            else{
                // Record 1 holds the active profile number as text; an empty or unparsable value
                // falls back to profile 1.
                read_rms(currentnabaz,1);                
                
                try{
                    currentnabaz_i=Integer.parseInt(currentnabaz.toString());
                }
                catch (java.lang.NumberFormatException e){
                    currentnabaz_i=1;    
                }
                
                
                load_nabazparam();
            }
        } 
        catch (RecordStoreException re) {            
              // A store failure is only logged, and construction continues with whatever the
              // buffers hold.
              System.out.println("Exeption capturee");   
        }
        System.out.println("fin du constructeur");     
        
    }

    public void startApp() {
        System.out.println("debut de startApp");
        // Builds every screen from the loaded buffers and opens on the sender list, the first of
        // the two choices.
        init_screens();        
        myDisplay.setCurrent(SelectionFrom);
        System.out.println("fin startApp");
    }
 
    /**
     * The checks are independent ifs, so the command and screen identity alone pick what runs. The
     * sending flow works like this: a SelectionFrom pick appends MessageFrom to requestScreen and
     * shows SelectionText, a SelectionText pick appends MessageBody and shows requestScreen, and
     * Send or Back leaves that form.
     */
    public void commandAction(Command c, Displayable s) {
        if (c==helpCommand){                    
          
            alert=new Alert("Aide",default_help,null,AlertType.INFO);       
            alert.setTimeout(Alert.FOREVER);
            myDisplay.setCurrent(alert); 
        }
        
        if(c==switchlangCommand){
            
            // Toggles between the two voice names, and any value other than "Bruno" becomes
            // "Bruno". The new voice reaches the store only with the next save_nabazparam.
            if(langue.toString().equals("Bruno")){
                langue.setLength(0);
                langue.append("Ryan");
                System.out.println("voix changée en Ryan");
            }
            else{
                langue.setLength(0);
                langue.append("Bruno");
                System.out.println("voix changée en Bruno");
            }
            // The titles include the voice name, so the screens are rebuilt.
            erase_screens();
            init_screens();
            myDisplay.setCurrent(SelectionFrom);
        }

        if(c==nextNabazCommand){
            
            // The current profile is saved before the number changes, so its edits and last sent
            // texts are kept. Example: going from 3 to 4 writes records 202–223 and then reads
            // 302–323.
            if (currentnabaz_i<10){ // 1000 records: 10 nabaztags of 100
                save_nabazparam();
                currentnabaz_i++;
                load_nabazparam();
                erase_screens();
                init_screens();
                myDisplay.setCurrent(SelectionFrom);            
            }
        }        
        
        if(c==prevNabazCommand){
            
            // The lower bound of 1 keeps the block offset at zero or above.
            if (currentnabaz_i>1){
                save_nabazparam();
                currentnabaz_i--;
                load_nabazparam();
                erase_screens();
                init_screens();
                myDisplay.setCurrent(SelectionFrom);            
            }
        }
        
        if (c==settingsCommand){            
            set_options();
        }
        
        // Copies the settings form into the profile buffers, saves the block and rebuilds the
        // lists so that the new titles and entries appear. Sender3 and Msg4 are not touched,
        // because the form has no fields for them.
        if (c==validCommand){
            
            /* vider les anciens buffers */
            Sender1.setLength(0);
            Sender2.setLength(0);
            Msg1.setLength(0);
            Msg2.setLength(0);
            Msg3.setLength(0);
            sn.setLength(0);
            token.setLength(0);
            name.setLength(0);
            
            /* Charger les nouveaux */
             Sender1.append(fieldSender1.getString());
             Sender2.append(fieldSender2.getString());
             Msg1.append(fieldMsg1.getString());
             Msg2.append(fieldMsg2.getString());
             Msg3.append(fieldMsg3.getString());
             sn.append(fieldsn.getString());
             token.append(fieldtoken.getString());
             name.append(fieldname.getString());
                                            
             save_nabazparam();
             System.out.println("parametres sauvegardes");             
             erase_screens();
             init_screens();
             myDisplay.setCurrent(SelectionFrom);
                   
        }
        
        if (c == sendCommand) {            
            // The text just sent becomes Sender3 and Msg4, the third sender and fourth message
            // entries offered next time, and an empty field is stored as a single space. The
            // screens are rebuilt before the thread starts, but MessageFrom and MessageBody still
            // refer to the old fields, whose text run() reads.
            Sender3.setLength(0);
            if (MessageFrom.getString().length()==0) Sender3.append(" ");
            else Sender3.append(MessageFrom.getString());
            Msg4.setLength(0);
            if (MessageBody.getString().length()==0) Msg4.append(" ");
            else Msg4.append(MessageBody.getString());            
            erase_screens();
            init_screens();       
            myDisplay.setCurrent(SelectionFrom);
            // The HTTP request runs on its own thread so that this handler returns at once; run()
            // reports its outcome as an alert.
            new Thread(this).start();

            
        } else if (c == backCommand) {
            // Removes the last item of the form, which is the MessageBody appended by the last
            // SelectionText pick, so a new pick does not add a second body field; MessageFrom
            // stays.
            requestScreen.delete(requestScreen.size()-1);
            myDisplay.setCurrent(SelectionText);        
        }
        else if(c == exitCommand) { 
                // destroyApp saves the current profile and closes the store before the MIDlet
                // ends.
                destroyApp(true); 
                notifyDestroyed(); 
                } 
        
        if (s == SelectionText && c == List.SELECT_COMMAND){
            defaultMsg.setLength(0);
            
            // Index 4, the "-vide-" entry, matches none of these checks and leaves defaultMsg
            // empty.
            if (SelectionText.getSelectedIndex()==0){
                defaultMsg.append(Msg1);                
            }
            if (SelectionText.getSelectedIndex()==1){
                defaultMsg.append(Msg2);                
            }
            if (SelectionText.getSelectedIndex()==2){
                defaultMsg.append(Msg3);
            }
            if (SelectionText.getSelectedIndex()==3){
                defaultMsg.append(Msg4);
            }
            
            // A fresh 500-character field is made for each pick and appended after MessageFrom on
            // requestScreen.
            MessageBody = new TextField(null,defaultMsg.toString(),500,TextField.ANY);    
            requestScreen.append(MessageBody);        
            myDisplay.setCurrent(requestScreen);
        }
        
        if (s == SelectionFrom && c == List.SELECT_COMMAND){           
            System.out.println("Click dans la liste enregistre");
            defaultSender.setLength(0);
            System.out.println("buffer defaultSender remis a O");
            // Index 3 is the "-vide-" entry and gives an empty sender.
            if (SelectionFrom.getSelectedIndex()==0){
                defaultSender.append(Sender1);    
                System.out.println("Choix 0"+Sender1.toString());
            }
            
            if (SelectionFrom.getSelectedIndex()==1){
                System.out.println("Choix 1"+Sender2.toString());
                defaultSender.append(Sender2);    
            }
            
            if (SelectionFrom.getSelectedIndex()==2){
                System.out.println("Choix 2"+Sender3.toString());              
                defaultSender.append(Sender3);    
            }
            
            if (SelectionFrom.getSelectedIndex()==3){
                System.out.println("Choix vide");
                defaultSender.append("");    
            }
            
            System.out.println("defaultSender selectionne"+defaultSender.toString());
            
            // MessageFrom is added to requestScreen now, but the display moves on to the message
            // list; the form is shown only after the message pick.
            MessageFrom = new TextField(null,defaultSender.toString(),500,TextField.ANY);    
            requestScreen.append(MessageFrom);
            myDisplay.setCurrent(SelectionText);
        }
        
        
    }

    // Communication Thread for sending the message.
    // Joins MessageFrom and MessageBody, URL-encodes the result and appends it to the URL,
    // sends the message to the nabaztag server using an HttpConnection and displays the status of the transmission whether successful or not.
    
    public void run() {
        HttpConnection conn = null;
        DataInputStream dis = null;        
        StringBuffer result=new StringBuffer();
        StringBuffer url=new StringBuffer();
        StringBuffer message=new StringBuffer();
        StringBuffer encodedText=new StringBuffer();
        StringBuffer voiceSuffix=new StringBuffer();
        
        // Example: sender "Hi" and body "ok" give "Hi ok".
        message.append(MessageFrom.getString());
        message.append(" ");
        message.append(MessageBody.getString());                
        
       if (langue.toString().equals("Bruno")){
           voiceSuffix.append(urlSuffix_fr);    
       }
       else{
           voiceSuffix.append(urlSuffix_us);    
       }       
       char ch;
       int length=message.length();
       // Each char maps to its own escape. The listed cases give fixed escapes (the space becomes
       // "+"), and every other character falls to the default branch.
       for (int i = 0; i < length; i++) {
            ch = message.charAt(i);
            
            switch (ch) 
            {
                case 32: {
                    encodedText.append("+");
                    break;
                }
                case 33: {
                    encodedText.append("%21");
                    break;
                }
                case 35: {
                    encodedText.append("%23");
                    break;
                }
                case 37: {
                    encodedText.append("%25");
                    break;
                }
                case 38: {
                    encodedText.append("%26");
                    break;
                }
                case 39: {
                    encodedText.append("%27");
                    break;
                }
                case 43: {
                    encodedText.append("%2B");
                    break;
                }
                case 61: {
                   encodedText.append("%3D");
                    break;
                }
                case 63: {
                    encodedText.append("%3f");
                    break;
                }
                case 224: {
                    encodedText.append("%C3%A0");
                    break;
                }
                case 226: {
                    encodedText.append("%C3%A2");
                    break;
                }
                case 231: {
                    encodedText.append("%C3%A7");
                    break;
                }
                case 232: {
                    encodedText.append("%C3%A8");
                    break;
                }
                case 233: {
                    encodedText.append("%C3%A9");
                    break;
                }
                case 234: {
                    encodedText.append("%C3%AA");
                    break;
                }
                case 238: {
                    encodedText.append("%C3%AE");
                    break;
                }
                case 239: {
                    encodedText.append("%C3%AF");
                    break;
                }
                case 244: {
                    encodedText.append("%C3%B4");
                    break;
                }
                case 249: {
                    encodedText.append("%C3%B9");
                    break;
                }
                case 251: {
                    encodedText.append("%C3%BB");
                    break;
                }
                case 252: {
                    encodedText.append("%C3%BC");
                    break;
                }

                default: {
                    // Only characters below 128 that are ASCII letters, digits or one of -_.* are
                    // copied unchanged.
                    if (ch<128 && (Character.isDigit(ch) || Character.isLowerCase(ch) || Character.isUpperCase(ch) || "-_.*".indexOf(ch)>=0)) {
                        encodedText.append(message.charAt(i));
                    }
                    else try { // any other character: %XX for each of its UTF-8 bytes
                        byte[] utf8=String.valueOf(ch).getBytes("UTF-8");
                        // Masking with 0xFF turns negative Java bytes into 0–255, and OR-ing with
                        // 0x100 forces three hex digits, so substring(1) always keeps exactly two.
                        // Example: '/' is byte 0x2F, 0x12F gives "12f", then "2f", upper-cased to
                        // "%2F"; byte 0x0A gives "10a" and so "%0A".
                        for (int b=0;b<utf8.length;b++) encodedText.append("%"+Integer.toHexString(0x100|(utf8[b]&0xFF)).substring(1).toUpperCase());
                    }
                    catch (java.io.UnsupportedEncodingException e) {
                        encodedText.append(message.charAt(i));
                    }
                    break;
                }
            }

        }

        // The parameters go in this order: key, token, sn, tts, then the voice suffix. Only the
        // tts text is encoded; token and sn are appended as stored.
        url.append(urlRoot);
        url.append("&key=");        
        url.append(default_clef);
        url.append("&token=");
        url.append(token.toString());
        url.append("&sn=");        
        url.append(sn.toString());
        url.append("&tts=");  
        url.append(encodedText.toString());
        url.append(voiceSuffix.toString());
        
        System.out.println("URL composee: "+" "+url.toString());
        
        
        try {            
        	// Connector.open with an http URL returns an HttpConnection, and opening its input
        	// stream sends the GET.
        	conn = (HttpConnection)Connector.open(url.toString());            
        	dis=new DataInputStream(conn.openInputStream());        	
        	int ch2;        	
			// Each byte becomes one char, so the reply is treated as single-byte text; it is only
			// searched for the status markers below.
			while ((ch2 = dis.read()) != -1) {                            
                                result.append((char) ch2);
                        }
			
        	System.out.println("Reponse du serveur: "+result.toString());
        }        
        catch(Exception e)
        {  
          System.out.println("Probleme connexion, echec get http");
          e.printStackTrace();
          // Any failure while opening or reading leaves "ERROR" in the result, which matches no
          // status marker and leads to the generic error alert.
          result.append("ERROR");
        } 
        finally 
        {
			// Closes whatever was opened, whether or not the read succeeded.
			try 
			{
				if (conn != null) {
					conn.close();
				}
				if (dis != null) {
					dis.close();
				}
			} 
			
			catch (IOException ie) 
			{
				ie.printStackTrace();
			}
       }        
                	
    	// The reply decides the alert: "TTSSENT" means success, "NOGOODTOKENORSERIAL" means the
    	// serial or token was rejected, and anything else gives the generic alert. The >0 test
    	// needs the marker to start after the first character of the reply.
    	if (result.toString().indexOf("TTSSENT")>0){
            // An alert with a FOREVER timeout waits for dismissal, then returns to the screen that
            // was current when it was shown.
            alert=new Alert("Statut","Message envoyé",null,AlertType.WARNING);
            alert.setTimeout(Alert.FOREVER);        
            myDisplay.setCurrent(alert); 
        }
        else if (result.toString().indexOf("NOGOODTOKENORSERIAL")>0){
            alert=new Alert("Erreur","Numéro de série ou token inexistants",null,AlertType.WARNING);
            alert.setTimeout(Alert.FOREVER);        
            myDisplay.setCurrent(alert); 
        }
        else
        {
            alert=new Alert("Erreur inconnue","Message non envoyée. Vérifiez paramètres de connexion",null,AlertType.WARNING);
            alert.setTimeout(Alert.FOREVER);        
            myDisplay.setCurrent(alert); 
        }
		
    }    
    
    public void pauseApp() {}
    
    /*
     * Saves the current parameters and closes the record store.
     */    
    
    public void destroyApp(boolean unconditional) {

        myDisplay = null;
        requestScreen = null;
        MessageBody = null;    
        // Runs before the store is closed, since it writes through database; it uses only the
        // buffers, so clearing the screen references above does not affect it.
        save_nabazparam();
        
        try {
            database.closeRecordStore();            
        } catch (Exception destroy) {
        }        
    }

    /**
     * Refills the shared buffers in place from the active block. Records never written, such as
     * those of a profile not yet saved, are empty and leave the buffers empty. Example: profile 2
     * gives offset 100, so the serial comes from record 102 and Msg4 from record 123. Offsets 6–9
     * and 13–19 are neither read nor written.
     */
    public void load_nabazparam(){
        int offset;
        System.out.println("debut de load_nabazparam pour le nabaztag num "+Integer.toString(currentnabaz_i));        
       
        // each nabaztag uses a block of 100 records
        offset = (currentnabaz_i-1) * 100;
       
        read_rms(sn,offset+2);
        read_rms(token,offset+3);
        read_rms(name,offset+4);
        read_rms(langue,offset+5);
        read_rms(Sender1,offset+10);
        read_rms(Sender2,offset+11);
        read_rms(Sender3,offset+12);
        read_rms(Msg1,offset+20);
        read_rms(Msg2,offset+21);
        read_rms(Msg3,offset+22);
        read_rms(Msg4,offset+23);
        System.out.println("fin de load_nabazparam");  
        
    }
    
    /**
     * Writes record 1 with the active number, then the profile's eleven fields into their block at
     * the same offsets load_nabazparam reads, so the two must stay in step. getBytes() uses the
     * platform default encoding, and read_rms decodes with the same default.
     */
    public void save_nabazparam()   {    
        
    System.out.println("debut de save_nabazparam num"+Integer.toString(currentnabaz_i));
    byte[] buffer;
    try{
        System.out.println("debut de try");
        System.out.println("repere1");
        int offset = (currentnabaz_i-1) * 100;
        currentnabaz.setLength(0);
        currentnabaz.append(Integer.toString(currentnabaz_i));
        // setRecord only replaces records that already exist, which is why the constructor first
        // fills the store with empty ones.
        database.setRecord(1,currentnabaz.toString().getBytes(),0,currentnabaz.toString().getBytes().length);
        System.out.println("currentnabaz sauvegarde:"+currentnabaz);
        database.setRecord(offset+2,sn.toString().getBytes(),0,sn.toString().getBytes().length);
        System.out.println("sn sauvegarde: "+sn.toString());
        
        database.setRecord(offset+3,token.toString().getBytes(),0,token.toString().getBytes().length);
        System.out.println("token sauvegarde "+token.toString());
        
        database.setRecord(offset+4,name.toString().getBytes(),0,name.toString().getBytes().length);
        System.out.println("name sauvegarde");
        
        database.setRecord(offset+5,langue.toString().getBytes(),0,langue.toString().getBytes().length);
        System.out.println("langue tts sauvegardee");
        
        buffer=Sender1.toString().getBytes();
        database.setRecord(offset+10,buffer,0,buffer.length);
        System.out.println("Sender1 sauvegarde"+Sender1.toString());
        
        buffer=Sender2.toString().getBytes();
        database.setRecord(offset+11,buffer,0,buffer.length);
        System.out.println("Sender2 sauvegarde"+Sender2.toString());
        
        buffer=Sender3.toString().getBytes();
        database.setRecord(offset+12,buffer,0,buffer.length);
        System.out.println("Sender3 sauvegarde"+Sender3.toString());
        
        buffer=Msg1.toString().getBytes();
        database.setRecord(offset+20,buffer,0,buffer.length);
        System.out.println("Msg1 sauvegarde"+Msg1.toString());
        
        buffer=Msg2.toString().getBytes();
        database.setRecord(offset+21,buffer,0,buffer.length);
        System.out.println("Msg2 sauvegarde"+Msg2.toString());
        
        buffer=Msg3.toString().getBytes();
        database.setRecord(offset+22,buffer,0,buffer.length);
        System.out.println("Msg3 sauvegarde"+Msg3.toString());
    
        buffer=Msg4.toString().getBytes();
        database.setRecord(offset+23,buffer,0,buffer.length);
        System.out.println("Msg4 sauvegarde"+Msg4.toString());
        
        
    }
    catch (RecordStoreException e){
        // A store error stops the writes at that point; records already written keep their new
        // values, and the error is only logged.
        System.out.println("Probleme save_nabazparam");
    }
    System.out.println("fin de save_nabazparam");        
}    
    
  // Initialize all the screens
    
  private void init_screens() {    
    // Every call creates new Command objects, both lists and both forms, so the fields always
    // point at the latest screens, whose titles and entries show the profile's name, voice and
    // buffers as they are now.
    myDisplay = Display.getDisplay(this);    
    sendCommand=new Command("Envoi",Command.OK,1);
    exitCommand = new Command("Sortie", Command.EXIT,2);
    backCommand=new Command("Back",Command.BACK,2);
    settingsCommand=new Command("Config",Command.SCREEN,2);
    nextNabazCommand=new Command("Next Nabaztag",Command.SCREEN,2);
    prevNabazCommand=new Command("Prev. Nabaztag",Command.SCREEN,2);    
    switchlangCommand=new Command("Bruno(fr)<->Ryan(us)",Command.SCREEN,2);
    helpCommand=new Command("Aide",Command.SCREEN,2);
    validCommand=new Command("Valider",Command.OK,1);
    
    // Entry order fixes the indexes used in commandAction: 0–3 are Msg1–Msg4 and 4 is the empty
    // choice.
    SelectionText=new List(name.toString()+" "+"(voix "+langue.toString()+")"+" 2eme partie:",List.IMPLICIT);
    SelectionText.append(Msg1.toString(),null);    
    SelectionText.append(Msg2.toString(),null);    
    SelectionText.append(Msg3.toString(),null);
    SelectionText.append(Msg4.toString(),null);
    SelectionText.append("-vide-",null);
    
    SelectionText.addCommand(exitCommand);
    SelectionText.addCommand(settingsCommand);
    SelectionText.addCommand(nextNabazCommand);
    SelectionText.addCommand(prevNabazCommand);    
    SelectionText.addCommand(switchlangCommand);
    SelectionText.addCommand(helpCommand);
    SelectionText.setCommandListener(this);

    System.out.println("fin init choix message");
    
    // Indexes 0–2 are Sender1–Sender3 and 3 is the empty choice, as read by commandAction.
    SelectionFrom=new List(name.toString()+" "+"(voix "+langue.toString()+")"+" 1ere partie:",List.IMPLICIT);
    SelectionFrom.append(Sender1.toString(),null);
    SelectionFrom.append(Sender2.toString(),null);
    SelectionFrom.append(Sender3.toString(),null);
    SelectionFrom.append("-vide-",null);
    SelectionFrom.addCommand(exitCommand);
    SelectionFrom.addCommand(settingsCommand);
    SelectionFrom.addCommand(nextNabazCommand);
    SelectionFrom.addCommand(prevNabazCommand);    
    SelectionFrom.addCommand(switchlangCommand);
    SelectionFrom.addCommand(helpCommand);
    SelectionFrom.setCommandListener(this);
    
    System.out.println("fin init choix expediteur");
    

    
    setOptions=new Form("Reglages par defaut");    
    // requestScreen starts with only the image; MessageFrom and MessageBody are appended later by
    // the list picks.
    requestScreen = new Form("Envoi à "+name.toString()+" "+"(voix "+langue.toString()+")");    
        try{ // prepare image
            imageItem = new ImageItem("",
                    Image.createImage("/nab_me_violet.png"),
                    ImageItem.LAYOUT_DEFAULT, "Nab Me!");
            requestScreen.append(imageItem);
            
        } catch(Exception e) {}    
    
     requestScreen.addCommand(sendCommand);
     requestScreen.addCommand(exitCommand);
     requestScreen.addCommand(backCommand);
    
     requestScreen.setCommandListener(this);
     System.out.println("fin envoi de message");    
    
  }
    /**
     * Called just before init_screens, which replaces all three screens with new objects.
     */
    private void erase_screens(){
        int i=0;
        for (i=0;i<SelectionText.size();i++){
            SelectionText.delete(0);
        }
        for (;i<SelectionFrom.size();i++){
            SelectionFrom.delete(0);
        }
                for (;i<requestScreen.size();i++){
            requestScreen.delete(0);
        }
        
    }
    
    /**
     * Builds the settings form from the current buffers, and validCommand copies the fields back;
     * nothing is stored until then. The voice is shown as plain text because it changes only
     * through the voice switch command.
     */
    private void set_options(){        
    for(int i=0; i < setOptions.size(); i++) {
        setOptions.delete(0);
    }    
    fieldSender1=new TextField(null,Sender1.toString(),500,TextField.ANY);
    fieldSender2=new TextField(null,Sender2.toString(),500,TextField.ANY);
    fieldMsg1=new TextField(null,Msg1.toString(),500,TextField.ANY);
    fieldMsg2=new TextField(null,Msg2.toString(),500,TextField.ANY);
    fieldMsg3=new TextField(null,Msg3.toString(),500,TextField.ANY);
    fieldsn=new TextField(null,sn.toString(),500,TextField.ANY);
    fieldtoken=new TextField(null,token.toString(),500,TextField.ANY);
    fieldname=new TextField(null,name.toString(),500,TextField.ANY);
    setOptions.addCommand(validCommand);
    
    setOptions.append("Nom du nabaztag:");
    setOptions.append(fieldname);
    setOptions.append("Voix: "+langue.toString()+"\n");
    setOptions.append("Exp 1:");
    setOptions.append(fieldSender1);
    setOptions.append("Exp 2:");
    setOptions.append(fieldSender2);    
    setOptions.append("Msg 1:");
    setOptions.append(fieldMsg1);
    setOptions.append("Msg 2:");
    setOptions.append(fieldMsg2);    
    setOptions.append("Msg 3:");
    setOptions.append(fieldMsg3);    
    setOptions.append("Serial Number:");
    setOptions.append(fieldsn);    
    setOptions.append("Token:");
    setOptions.append(fieldtoken);    
    setOptions.setCommandListener(this);
    myDisplay.setCurrent(setOptions);
    System.out.println("fin du reglage, pas encore sauvegarde");
    }
    
    
    /**
     * Replaces the buffer's text with record id, decoded in the default encoding. getRecord
     * returns null for a record with no data, which gives an empty buffer. On a
     * RecordStoreException, such as an unknown id, the buffer keeps its previous text.
     */
    private void read_rms(StringBuffer buffer,int id)
    {
        byte[] bufferbyte;
        try {
              bufferbyte=database.getRecord(id);         
              
              if (bufferbyte==null){
                  System.out.println("record vide lu");      
                  buffer.setLength(0);
                  buffer.append("");
              }
              else
              {      
                  String tmp = new String(bufferbyte);
                  buffer.setLength(0);          
                  buffer.append(tmp);
                  System.out.println("record lu");
              }
             
        }

        catch (RecordStoreException ex) {}          

    }   
    
}
