/*
 * Reads card-holder data from a reader attached over USB or from a tag seen over NFC, and decides
 * whether the card is one handled by JNIReadTwoCard, a passport or an eID card. The constructor
 * opens the USB device or prepares NFC filters, then creates the readers and registers this object
 * as the static JNIReadTwoCard.m_lotusCallBack. A caller uses detectCardType to choose a path,
 * then obdeLor, readPassport or readEidCard. While a read runs, the readers call back into
 * transceiveBlock (USB) or callBackExtendIdDeviceProcess (NFC or b_2) to move data, report
 * progress and append text. These calls share progressCount, passportMode and userInfoBuffer, and
 * the decoded result ends up in twoCardInfo.
 */
package com.obdeLor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ivsign.android.IDCReader.IDCReaderSDK;
import com.readEIDCard.AppType;
import com.readEIDCard.EidCardReader;
import com.readEIDCard.EidCardReader.EidReadListener;
import com.readePassport.PassportReader;
import com.readePassport.PassportReader.PassportReadListener;
import com.readePassport.ePassportInfo;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.jmrtd.b_2;

/**
 * Serves as the listener for all three reader libraries, so block transfers, APDU exchanges,
 * progress and requests for holder data from any of them arrive here and are forwarded to callBack
 * when one is set.
 */
public final class TwoGeneralCardReader implements EidReadListener,CardReadListener,PassportReadListener {

	Context context=null;
	JNIReadTwoCard jniReader=null;
	EidCardReader eidReader=null;
	private PassportReader passportReader=null;
	ePassportInfo passportInfo=null;
	TwoCardInfo twoCardInfo = null;
	/**
	 * Set to 1 only after openUsbDevice has claimed the interface and taken its endpoints, and it
	 * stays 0 in NFC mode.
	 */
	int usbReady=0;
	private UsbManager usbManager=null;	
	private UsbDevice usbDevice=null;
	private String usbDeviceName;	
	private UsbInterface usbInterface=null;
	private UsbDeviceConnection usbConnection=null;
	private UsbEndpoint usbReadEndpoint=null;
	private UsbEndpoint usbWriteEndpoint=null;
	private PendingIntent permissionIntent=null;	
	/**
	 * openUsbDevice opens only a USB device whose vendor id and product id both match these two
	 * values.
	 */
	private final int vendorId=0x051A;
	private final int productId=0x511B;
	
    private NfcAdapter nfcAdapter=null;
	private IntentFilter[] nfcIntentFilters ;
	private String[][] nfcTechLists ;
	private int techListIndex = -1;	
	
	private Handler handler = null;
	
	/**
	 * Chooses where parseTwoCardInfo writes the photo decoder's data files and its temporary
	 * image: the app's private files directory when true, a fixed external path otherwise.
	 */
	boolean useAppFilesDir=true;
	eCardType cardType=eCardType.eUnKwon;
	private ActiveCallBack callBack=null;
	/**
	 * When true, transceiveBlock does nothing and reports success, and
	 * callBackExtendIdDeviceProcess sends APDUs through a b_2 service instead of an NfcB tag.
	 */
	boolean passportMode=false;
	
	boolean autoDetect=true;
	
	/**
	 * Reset to 0 at the start of every read and raised by one on each transfer callback to drive
	 * the progress reports.
	 */
	int progressCount=0;






	/**
	 * Passes the passport library's request for holder data on to callBack, or returns null when
	 * no callback was given.
	 */
	@Override
	public PassportInfo GetPassportUserInfo()
	{		
		if(null == callBack)
		{
			return null;
		}	
		return callBack.GetPassportUserInfo();
	}	
	/**
	 * Asks callBack for the PIN of the given type, or returns null without a callback.
	 */
	@Override
	public  String getEidPin(int nPinType)
	{	
		if(null == callBack)
		{
			return null;
		}	
		return callBack.GetEidPin(nPinType);
	}		
	@Override
	public  EidUserInfo GetEidUserInfo()
	{		
		if(null == callBack)
		{
			return null;
		}	
		return callBack.GetEidUserInfo();
	}	


	/**
	 * With useNfc false, the USB reader must be found and opened. With useNfc true, NFC must be
	 * present and enabled, and then the filters and tech lists are built. The reader objects are
	 * created and this instance is registered only when that step succeeds, so after a failure
	 * jniReader stays null and every read method returns 41 straight away.
	 */
	public TwoGeneralCardReader(Context ctx,ActiveCallBack callBack,boolean useNfc) {
		boolean initResult=false;
		this.callBack=callBack;
		this.context=ctx;
		if(useNfc==false)
		{			
			initResult=openUsbDevice();
		}
		else
		{
			initResult=false;
			
			// The do/while(false) lets each failed check break out with initResult still false.
			do
			{
				if(null==context){
					break;
				}
				//---check to see if NFC is available on this device---
				nfcAdapter = NfcAdapter.getDefaultAdapter(context);
				if(nfcAdapter == null){
					break;
				}
				//---check to see if the NFC adapter  is enabled---
				if(!nfcAdapter.isEnabled()){
					break;
				}

				//---declare intent filters to handle the intents that the---
				//---NFC adapter will detect---
				IntentFilter intentFilterTech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
				IntentFilter intentFilterNdef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
				IntentFilter intentFilterTag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
				intentFilterNdef.addCategory("*/*");
				nfcIntentFilters = new IntentFilter[] { intentFilterTech, intentFilterNdef ,intentFilterTag};
				
				String[] tech1 =  new String[] {  MifareClassic.class.getName() };
		
	            String[] tech3 = new String[] { NfcB.class.getName() };
	            String[] tech4 = new String[] { IsoDep.class.getName() };
	            String[] tech5 = new String[] { NfcA.class.getName() };

				nfcTechLists = new String[][] { tech1, tech3,tech4,tech5};

			
				initResult=true;
			}while(false);
		}
				
		
		if(initResult==true)
		{
			jniReader=new JNIReadTwoCard();
			passportReader=new PassportReader();
			eidReader=new EidCardReader();
			twoCardInfo = new TwoCardInfo();
			passportInfo=new ePassportInfo();
			// This is a static field, so constructing another reader replaces this instance as the
			// registered callback.
			JNIReadTwoCard.m_lotusCallBack = this;
				
			// The handler does no work of its own and only passes messages on to the base class.
			handler = new Handler(){
				@Override
				public void handleMessage(Message msg) 
				{
					super.handleMessage(msg); 
				}
			};			
		}		
	 
	}
	
    /**
     * Returns the telephony device id. It returns an empty string when there is no context or
     * service, or when the call throws, for example a SecurityException when the phone-state
     * permission is missing.
     */
    String getImei()  
    {  
    	if(null==context){return "";}
        try{  
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);    
        	if(null==tm)return "";
            String did = tm.getDeviceId();  
            return did;  
        } catch (Exception e) {  
            return "";
        }  
    }   
    
    /**
     * Reads ro.boot.serialno through the hidden SystemProperties.get by reflection. Only the first
     * entry of property is looked up, and a failed lookup or an empty value gives an empty string.
     */
    static String getSerialNumber() {
        String serial = "";
        String[] property = {"ro.boot.serialno", "ro.serialno"};
        try {
            String key = property[0];
            String value;
			try {
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class);
				value = (String)get.invoke(null, key);
			} catch (Exception e) {
				e.printStackTrace();
				value = "";
			}
            if (!value.isEmpty()) {
                serial = value;
            }
        } catch (Exception e) {
            return "";
        }
        return  serial;

    }

	//获取mac地址
	static String getMacAddress() {
		// Runs cat on the wlan0 address file in a child process and keeps the first output line,
		// trimmed. It returns an empty string when nothing was read or an IOException occurred.
		String macSerial = "";
		String str = "";
		try {
			Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
			InputStreamReader ir = new InputStreamReader(pp.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);

			// The loop ends after the first non-null line, or when readLine returns null at the
			// end of the output.
			while (null != str) {
				if (null != (str = input.readLine())) {
					macSerial = str.trim();// 去空格
					break;
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return macSerial;
	}
    	
	/**
	 * Moves one 64-byte report to or from the USB reader. buff must be longer than 64 bytes,
	 * because a read shifts the data right by one byte to make room for a length byte at index 0.
	 */
	@Override
	public boolean transceiveBlock(boolean isRead,byte[] buff) {
		int result =0,loopCount=0;
		
		if(passportMode==true)
		{
			return true;
		}
		int length =buff.length;
		
		
		if (null == usbConnection)
		{
			return false;
		}		
		if (null == usbWriteEndpoint)
		{
			return false;
		}		
		if (null == usbReadEndpoint)
		{
			return false;
		}
		if (length <=64)
		{
			return false;
		}	
		progressCount++;
		if(null != callBack)
		{
			callBack.readProgress(progressCount);
		}
		if(true== isRead)
		{
			// The first byte is cleared so that a report still starting with zero counts as "no
			// data yet" and is polled again.
			buff[0] = (byte)0;
			while(true)
			{
				result = usbConnection.bulkTransfer(usbReadEndpoint, buff, 64, 3000);				
				if(result <=0)
				{
					break;
				}					
				// Example: a 64-byte report whose first byte is nonzero is moved to buff[1..64]
				// and buff[0] becomes 64, so the method returns true. A report starting with zero
				// is polled again, up to 3001 tries, each with a 3000 ms timeout. A failed or
				// empty transfer stops the loop at once.
				if(buff[0] != 0)
				{
					System.arraycopy(buff, 0, buff, 1, result);																		
					buff[0] = (byte)result;
					break;
				}
				loopCount++;
				if(loopCount > 3000)
				{
					break;
				}
			}				
		}
		else	
		{ 
			result=usbConnection.bulkTransfer(usbWriteEndpoint, buff, 64, 3000);	
		}
		// Success means exactly 64 bytes were moved; a shorter read or write gives false.
		return result== 64;
	}	
	/**
	 * Decodes each chunk as UTF-8, trims it and appends it to userInfoBuffer. obdeLor clears that
	 * buffer before a read and hands it to callBack afterwards.
	 */
	@Override
	public void callBackUserInfo(byte[] userInfo)	
	{
		try {
			userInfoBuffer+=new String(userInfo, 0, userInfo.length, "UTF-8").trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}		
	}
	@Override
	public void callBackrReadProgress(int percent)	
	{	
		if(null != callBack)
		{
			callBack.readProgress(percent);			
		}
	}
	/**
	 * Performs one APDU exchange in length-prefixed form: apdus[0] holds the command length and
	 * the command bytes follow. On success the same buffer is overwritten with the response length
	 * and the response bytes. device must be a b_2 in passport mode and an NfcB otherwise, or the
	 * cast throws.
	 */
	@Override
	public boolean callBackExtendIdDeviceProcess(Object device,byte[] apdus)
	{	
		if(null==apdus || apdus.length<1)
		{
			return false;
		}
		int inputLength=apdus[0]&0xFF;
		// Rejects a prefix that claims more bytes than follow it, for example a 5-byte apdus with
		// apdus[0]=9.
		if(inputLength>apdus.length-1)
		{
			return false;
		}
		byte[] input=new byte[inputLength];
		byte[] output=null;
		NfcB nfcB=null;
		b_2 cardService = null;
		int i;
		System.arraycopy(apdus, 1, input,0, inputLength);		
				
		// The prefix and command bytes are zeroed before the exchange, so a false return from the
		// later checks leaves them cleared.
		for(i=0;i<inputLength+1;i++)
		{
			apdus[i]=0;
		}
		progressCount++;
		if(null != callBack)
		{
			// Scaled so that 30 exchanges reach 100: the 15th call reports 50.
			callBack.readProgress(progressCount*100/30);
		}
		if(passportMode==true)
		{
			cardService = (b_2)device;
			if(null==cardService)
			{	
				return false;
			}
		}
		else
		{
			nfcB=(NfcB)device;
			if(null==nfcB)
			{	
				return false;
			}			
		}
		
		
		try {  
			if(passportMode==true)
			{
				output = cardService.RequestCmd(device,input);
			}
			else
			{
				output=nfcB.transceive(input);
			}
		} 
		catch (IOException e) {
			e.printStackTrace();
              
		}
		if(JNIReadTwoCard.isZero(output)==true)	
		{
			return false;
		}
		int outputLength;
		// A response ending in 90 00 00 loses its last byte. For example, a 5-byte reply {a, b,
		// 0x90, 0x00, 0x00} is passed on as 4 bytes ending in 90 00. Any other reply is passed on
		// whole.
		if(output.length>2)
		{
			if((byte)0x90==output[output.length-3] && (byte)0x00==output[output.length-2] && (byte)0x00==output[output.length-1])
			{
				outputLength=output.length-1;
			}
			else
			{
				outputLength=output.length;
			}
		}
		else
		{
			outputLength=output.length;
		}
		// The length must fit in the single prefix byte (at most 255) and in the space after it in
		// apdus.
		if(outputLength>0xFF || outputLength>apdus.length-1)
		{
			return false;
		}
		apdus[0]=(byte)outputLength;
		System.arraycopy(output,0, apdus,1, outputLength);
		return true;
	}


	/**
	 * Clears both result holders and passes the intent, the b_2 service and passportMode to
	 * PassportReader.read, returning its code unchanged. It returns 41 when jniReader is null
	 * after a failed constructor.
	 */
	int readPassport(Intent intent,b_2 cardService){

		int iret = 41;
		progressCount=0;
		if(null==jniReader)
		{
			return iret;
		}
		if(null == passportReader)
		{
			passportReader = new PassportReader();
		}

		if(null ==passportReader)
		{
			return iret;
		}
		twoCardInfo.Zero();
		passportInfo.Zero();
		iret = passportReader.read(intent, this,cardService,passportMode,passportInfo);



		return iret;
	}
	/**
	 * Reads the card through EidCardReader, then passes the returned string, the PIN and the MAC,
	 * serial and device id to jniReader.checkEidInfo. It returns 90 only when a non-empty string
	 * passes that check, and 41 otherwise.
	 */
	int readEidCard(String pin,Intent intent,AppType appType){
		int iret=41;
		String str="";
		boolean ret=false;
		progressCount=0;
		if(null==jniReader)
		{
			return iret;
		}
		if(null == eidReader)
		{
			eidReader = new EidCardReader();
		}
		if(null ==eidReader)
		{
			return iret;
		}		
		twoCardInfo.Zero();
		passportInfo.Zero();
		
		str = eidReader.read(intent,this,appType);		
		if(null != str)
		{
			if(str.length()>0)
			{
				ret = jniReader.checkEidInfo(getMacAddress(), getSerialNumber(),getImei(),pin,str);
				if(ret==true)
				{
					iret=90;
					
				}
			}
		}
		return iret;
		
	
		
	}
	String userInfoBuffer;
	/**
	 * Reads the card through jniReader.getTwoCardInfo into a TwoCardByteArray. On success it
	 * stores the decoded result in twoCardInfo and returns 90; any failure returns 41.
	 */
	public int obdeLor(String pin,Intent intent,b_2 btCardService,String contryCode)
	{
		int iret=41;		
		boolean ret=false;		
		Object cardService =null;
		long startTime=0,stopTime=0;
		progressCount=0;
		cardType = eCardType.eTwoGeneralCard;
		if(null==jniReader)
		{
			return iret;
		}
		NfcB nfcB=null;
		// When both are given, an NfcB tag from the intent replaces btCardService as the card
		// service.
		if(btCardService!=null){

			cardService =  btCardService;
		}
		if(null != intent)
		{
			Tag tag = (Tag)intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			nfcB =NfcB.get(tag);				
			try {
				// The tag must be connected before the read starts; a failed connect returns 41.
				nfcB.connect();
				if(nfcB.isConnected()==false) 
				{
					iret = 41;
					return iret;
				}
			} catch (IOException e) {	
				e.printStackTrace();			
				return iret;
			}
			cardService =  nfcB;
		}
		twoCardInfo.Zero();
		passportInfo.Zero();
		
		TwoCardByteArray twoCardByteArray = new TwoCardByteArray();
		startTime = System.currentTimeMillis();
		// Cleared before the read because callBackUserInfo appends to it during reads.
		userInfoBuffer="";

        ret = jniReader.getTwoCardInfo(cardService, getMacAddress(), getSerialNumber(),getImei(), pin, twoCardByteArray,true,contryCode);
		// The device identifiers go to callBack before ret is checked, so they are reported even
		// when the read fails.
		String strInfo = "mac:"+getMacAddress()+" IMEI:"+getImei()+" SN:"+getSerialNumber();
		if(null != callBack)
		{
			callBack.setUserInfo(strInfo);
		}

		stopTime = System.currentTimeMillis();
		if(null != callBack)
		{
			// The read time in milliseconds is appended after a colon: collected text "ABC" and a
			// 1200 ms read give "ABC:1200".
			userInfoBuffer+=":"+String.valueOf(stopTime-startTime);
			callBack.setUserInfo(userInfoBuffer);				
		}
		// The tag is closed whether the read succeeded or not, before the result is examined.
		if((null != nfcB) && (nfcB.isConnected() ==true))
		{			
			try {
				nfcB.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	
		if(ret==false)
		{
			return iret;
		}
		this.twoCardInfo = parseTwoCardInfo(twoCardByteArray);
		iret=90;
		return iret;
	}
	/**
	 * Turns the raw arrays into strings. The two ID arrays use the platform default charset; all
	 * other text fields are decoded as UTF-16LE, and every field is trimmed. The method also maps
	 * the nation and sex codes to labels and decodes the photo into a bitmap through IDCReaderSDK.
	 * Only UnsupportedEncodingException is caught, so a non-numeric code or a short birthday
	 * throws out to obdeLor's caller.
	 */
	TwoCardInfo parseTwoCardInfo(TwoCardByteArray twoCardByteArray){
		TwoCardInfo twoCardInfo = new TwoCardInfo();
		try {
			twoCardInfo.szSNID = new String(twoCardByteArray.arrSNID).trim();
			twoCardInfo.szDNID = new String(twoCardByteArray.arrDNID).trim();
			twoCardInfo.szTwoIdNo = new String(twoCardByteArray.arrTwoIdNo, 0, twoCardByteArray.arrTwoIdNo.length, "UTF-16LE").trim();
			twoCardInfo.szTwoIdName = new String(twoCardByteArray.arrTwoIdName, 0, twoCardByteArray.arrTwoIdName.length, "UTF-16LE").trim();
			twoCardInfo.szTwoIdAddress = new String(twoCardByteArray.arrTwoIdAddress, 0, twoCardByteArray.arrTwoIdAddress.length, "UTF-16LE").trim();
			twoCardInfo.szTwoIdValidityPeriodBegin = new String(twoCardByteArray.arrTwoIdValidityPeriodBegin, 0, twoCardByteArray.arrTwoIdValidityPeriodBegin.length, "UTF-16LE").trim();
			twoCardInfo.szTwoIdValidityPeriodEnd = new String(twoCardByteArray.arrTwoIdValidityPeriodEnd, 0, twoCardByteArray.arrTwoIdValidityPeriodEnd.length, "UTF-16LE").trim();

			twoCardInfo.szTwoIdBirthday = new String(twoCardByteArray.arrTwoIdBirthday, 0, twoCardByteArray.arrTwoIdBirthday.length, "UTF-16LE").trim();
			// The birthday is expected as yyyyMMdd. For example, "19900102" gives year 1990, month
			// 01 and day 02, which are rejoined with the Chinese year, month and day characters.
			// Text shorter than eight characters makes substring throw.
			String year = twoCardInfo.szTwoIdBirthday.substring(0, 4);
			String month = twoCardInfo.szTwoIdBirthday.substring(4, 6);
			String day = twoCardInfo.szTwoIdBirthday.substring(6, 8);
			twoCardInfo.szTwoIdBirthdayL = year + "年" + month + "月" + day + "日";
			String nation = new String(twoCardByteArray.arrTwoIdNation, 0, twoCardByteArray.arrTwoIdNation.length, "UTF-16LE").trim();
			String nationdesc ;
			// An empty nation field gives an empty label and code 0, and parseInt is never called
			// on it.
			if(nation.isEmpty()){
				nationdesc = "";
				twoCardInfo.szTwoIdNation = nationdesc;
				twoCardInfo.nTwoIdNation = 0;
			}else {
				// The field is parsed as a decimal number, so "01" and "1" both select case 1.
				// Codes 1 to 56, 97 and 98 have labels. Any other number gives an empty label, but
				// nTwoIdNation still stores the number.
				switch (Integer.parseInt(new String(twoCardByteArray.arrTwoIdNation, 0, twoCardByteArray.arrTwoIdNation.length, "UTF-16LE").trim())) {
                case 1:
                    nationdesc = "汉";
                    break;
                case 2:
                    nationdesc = "蒙古";
                    break;
                case 3:
                    nationdesc = "回";
                    break;             
                case 4:
                    nationdesc = "藏";
                    break;
                case 5:
                    nationdesc = "维吾尔";
                    break;
                case 6:
                    nationdesc = "苗";
                    break;
                case 7:
                    nationdesc = "彝";
                    break;
                case 8:
                    nationdesc = "壮";
                    break;              
                case 9:
                    nationdesc = "布依";
                    break;              
                case 10:
                    nationdesc = "朝鲜";
                    break;
                case 11:
                    nationdesc = "满";
                    break;
                case 12:
                    nationdesc = "侗";
                    break;
                case 13:
                    nationdesc = "瑶";
                    break;
                case 14:
                    nationdesc = "白";
                    break;
                case 15:
                    nationdesc = "土家";
                    break;              
                case 16:
                    nationdesc = "哈尼";
                    break;              
                case 17:
                    nationdesc = "哈萨克";
                    break;
                case 18:
                    nationdesc = "傣";
                    break;
                case 19:
                    nationdesc = "黎";
                    break;
                case 20:
                    nationdesc = "傈僳";
                    break;
                case 21:
                    nationdesc = "佤";
                    break;              
                case 22:
                    nationdesc = "畲";
                    break;              
                case 23:
                    nationdesc = "高山";
                    break;
                case 24:
                    nationdesc = "拉祜";
                    break;
                case 25:
                    nationdesc = "水";
                    break;
                case 26:
                    nationdesc = "东乡";
                    break;
                case 27:
                    nationdesc = "纳西";
                    break;              
                case 28:
                    nationdesc = "景颇";
                    break;              
                case 29:
                    nationdesc = "柯尔克孜";
                    break;
                case 30:
                    nationdesc = "土";
                    break;
             
                case 31:
                    nationdesc = "达斡尔";
                    break;          
                case 32:
                    nationdesc = "仫佬";
                    break;
                case 33:
                    nationdesc = "羌";
                    break;
                case 34:
                    nationdesc = "布朗";
                    break;
                case 35:
                    nationdesc = "撒拉";
                    break;              
                case 36:
                    nationdesc = "毛南";
                    break;              
                case 37:
                    nationdesc = "仡佬";
                    break;
                case 38:
                    nationdesc = "锡伯";
                    break;
                case 39:
                    nationdesc = "阿昌";
                    break;
                case 40:
                    nationdesc = "普米";
                    break;
                case 41:
                    nationdesc = "塔吉克";
                    break;              
                case 42:
                    nationdesc = "怒";
                    break;              
                case 43:
                    nationdesc = "乌孜别克";
                    break;
                case 44:
                    nationdesc = "俄罗斯";
                    break;
                case 45:
                    nationdesc = "鄂温克";
                    break;
                case 46:
                    nationdesc = "德昂";
                    break;
                case 47:
                    nationdesc = "保安";
                    break;              
                case 48:
                    nationdesc = "裕固";
                    break;              
                case 49:
                    nationdesc = "京";
                    break;
                case 50:
                    nationdesc = "塔塔尔";
                    break;
                case 51:
                    nationdesc = "独龙";
                    break;
                case 52:
                    nationdesc = "鄂伦春";
                    break;
                case 53:
                    nationdesc = "赫哲";
                    break;              
                case 54:
                    nationdesc = "门巴";
                    break;              
                case 55:
                    nationdesc = "珞巴";
                    break;
                case 56:
                    nationdesc = "基诺";
                    break;
			case 97:
				nationdesc = "其他";
				break;
			case 98:
				nationdesc = "外国血统中国籍人士";
				break;
			default:
				nationdesc = "";
				break;
		}
			twoCardInfo.szTwoIdNation = nationdesc;
			twoCardInfo.nTwoIdNation = Integer.parseInt(new String(twoCardByteArray.arrTwoIdNation, 0, twoCardByteArray.arrTwoIdNation.length, "UTF-16LE").trim());
		}

			twoCardInfo.szTwoIdSignedDepartment = new String(twoCardByteArray.arrTwoIdSignedDepartment, 0, twoCardByteArray.arrTwoIdSignedDepartment.length, "UTF-16LE").trim();

			String tmpSex = new String(twoCardByteArray.arrTwoIdSex, 0, twoCardByteArray.arrTwoIdSex.length, "UTF-16LE").trim();
			// Only "1" maps to the first label; every other value, including empty text, gets the
			// second. parseInt on the next statement throws on empty or non-numeric text.
			twoCardInfo.szTwoIdSex = tmpSex.equals("1")? "男" : "女";
			twoCardInfo.nTwoIdSex = Integer.parseInt(tmpSex);

			// The fingerprint bytes are copied into a new array of the same length.
			twoCardInfo.arrTwoIdFingerprint = new byte[twoCardByteArray.arrTwoIdFingerprint.length];
			System.arraycopy(twoCardByteArray.arrTwoIdFingerprint, 0, twoCardInfo.arrTwoIdFingerprint, 0, twoCardByteArray.arrTwoIdFingerprint.length);


			twoCardInfo.szTwoOtherNO = new String(twoCardByteArray.arrTwoOtherNO, 0, twoCardByteArray.arrTwoOtherNO.length, "UTF-16LE").trim();
			twoCardInfo.szTwoSignNum = new String(twoCardByteArray.arrTwoSignNum, 0, twoCardByteArray.arrTwoSignNum.length, "UTF-16LE").trim();
			twoCardInfo.szTwoRemark1 = new String(twoCardByteArray.arrTwoRemark1, 0, twoCardByteArray.arrTwoRemark1.length, "UTF-16LE").trim();
			twoCardInfo.szTwoType = new String(twoCardByteArray.arrTwoType, 0, twoCardByteArray.arrTwoType.length, "UTF-16LE").trim();
			twoCardInfo.szTwoRemark2 = new String(twoCardByteArray.arrTwoRemark2, 0, twoCardByteArray.arrTwoRemark2.length, "UTF-16LE").trim();


			String path;
			if(useAppFilesDir==true){
				path=context.getApplicationContext().getFilesDir().getAbsolutePath();
			}else {
				path="/sdcard/zdht";
			}
			String mPath =path;
			File file = new File(mPath);
			boolean Flag = false;
			// Flag is true when the directory already exists or mkdirs creates it, and only then
			// is the photo decoded.
			if (file.exists()) {
				System.out.println("创建目录失败，目标目录已存在！");
				Flag = true;
			} else {
				if (!mPath.endsWith(File.separator)) {
					mPath = mPath + File.separator;
				}
				if (file.mkdirs()) {
					System.out.println("创建目录成功！" + mPath);
					Flag = true;
				} else {
					System.out.println("创建目录失败！");
					Flag = false;
				}
			}
			if (Flag)
			{
				String imagePath = path + "/zp.bmp";
				// A stale zp.bmp is deleted first, so a photo read later can only come from this
				// decode.
				if ((new File(imagePath)).exists())
				{
					new File(imagePath).delete();
				}

				// copyStreamToFile skips targets that already exist, so these files are written on
				// the first read and reused afterwards.
				copyStreamToFile(this.getClass().getResourceAsStream("/res/raw/base.dat"),path + "/" + "base.dat");
				copyStreamToFile(this.getClass().getResourceAsStream("/res/raw/license.lic"),path + "/" + "license.lic");

				try {
					// A wltInit result of 0 counts as success here. wltGetBMP then receives the
					// encoded photo and a fixed parameter array, and a result of 1 is taken to
					// mean zp.bmp was written into the same directory.
					int errorCode = IDCReaderSDK.wltInit(path + "/");
					if (errorCode == 0)
					{
						byte[] data = {5, 0, 1, 0, 91, 3, 51, 1, 90, -77, 30, 0};
						errorCode = IDCReaderSDK.wltGetBMP(twoCardByteArray.arrTwoIdPhoto, data);
						if (errorCode == 1)
						{
							file = new File(imagePath);
							if (file.exists())
							{
								try {
									// The array is sized to the bitmap file's length and filled
									// completely with readFully.
									twoCardInfo.arrTwoIdPhoto = new byte[(int) file.length()];
									File file1 = new File(imagePath);
									FileInputStream in = new FileInputStream(file1);
									try {
										new DataInputStream(in).readFully(twoCardInfo.arrTwoIdPhoto);
									} finally {
										in.close();
									}
								} catch (Exception localException) {
									localException.printStackTrace();
								}
							}
						}
					}
				}
				catch (Exception localException)
				{
					localException.printStackTrace();
				}
				// The bitmap file is removed after reading, so the image remains only in
				// arrTwoIdPhoto.
				if (new File(imagePath).exists())
				{
					new File(imagePath).delete();
				}
			}
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		return twoCardInfo;
	}
	/**
	 * Probes in a fixed order and returns the first match, or eUnKwon: an NfcB card through
	 * jniReader.isTwoCard, then a passport, then an eID card. With an intent, only
	 * ACTION_TECH_DISCOVERED carrying a tag is examined, and any exception returns the type found
	 * so far. Without an intent, the probes use btCardService.
	 */
	eCardType detectCardType(Intent intent,b_2 btCardService)
	{
		eCardType cardType = eCardType.eUnKwon;
		boolean ret;
		NfcB nfcB = null;
		List<String> techList=null;
		String[] strTechList=null;
		if (null != intent) {						
			try {		

				if (intent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
	
					if (null != intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)) { 
	
						Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
						strTechList=tag.getTechList();
						techList=Arrays.asList(strTechList);
												
						// The NfcB probe connects to the tag and then closes it, so obdeLor has to
						// connect again.
						if (true == techList.contains("android.nfc.tech.NfcB")) {
							nfcB = NfcB.get(tag);
							try {
								nfcB.connect();
								if(nfcB.isConnected() ==true) 
								{
									ret = jniReader.isTwoCard(nfcB);
									if(ret==true)
									{
										cardType =  eCardType.eTwoGeneralCard;
										Log.i("CardType", "卡片类型为身份证！");
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							// nfcB is closed whenever it is still connected, including after
							// isTwoCard returned false.
							if (true == nfcB.isConnected()) 
							{	        	
		  	
								nfcB.close();				    	
							}	 	 
							if(cardType== eCardType.eTwoGeneralCard)
							{				
								return cardType;
							}
						}
						ret=PassportReader.isPassport(tag,btCardService);
						if(ret==true)
						{
							cardType =  eCardType.ePassportCard;
							Log.i("CardType", "卡片类型为护照！");
							return cardType;
						}
						else
						{
							ret=EidCardReader.isEidCard(tag);
							if(ret == true )
							{
								cardType =  eCardType.eEidCard;
								Log.i("CardType", "卡片类型为EID！");
								return cardType;
							}
						}
						cardType =  eCardType.eUnKwon;
						Log.i("CardType", "本系统不支持此卡片类型读取！");
					}
				}
	
			}catch(Exception e)
			{
				
			}
			return cardType;
		}
		// This null check covers only the path without an intent.
		if(null==jniReader)
		{
			return cardType;
		}
		ret = jniReader.isTwoCard(btCardService);
		if(ret==true)
		{
			cardType =  eCardType.eTwoGeneralCard;
			Log.i("CardType", "卡片类型为身份证！");
		}
		else
		{
			ret=PassportReader.isPassport(null,btCardService);
			if(ret == true )
			{
				cardType =  eCardType.ePassportCard;
				Log.i("CardType", "卡片类型为护照！");
			}
			else
			{
				ret = EidCardReader.isEidCard(null);
				if(ret == true )
				{
					cardType =  eCardType.eEidCard;
					Log.i("CardType", "卡片类型为EID！");
				}
				else
				{
					cardType =  eCardType.eUnKwon;
					Log.i("CardType", "本系统不支持此卡片类型读取！");
				}
			}
		}
		return cardType;
	}
	/**
	 * Copies the stream to the path in 1 KB chunks. It returns true at once when the file already
	 * exists, and false on any exception.
	 */
	private static boolean copyStreamToFile(InputStream inputStream,String ste) {
		File Fl = new File(ste);
		if (Fl.exists()) {
			return true;
		} 

        try {
	        OutputStream ops = new FileOutputStream(ste);
	        byte buffer[] = new byte[1024];
	        int count;
	        while ((count = inputStream.read(buffer)) > 0) {
	        	ops.write(buffer,0, count);
            }
            inputStream.close();
	    	ops.close();
		} catch (Exception e) {
	    	return false;
		}

        return true;
	}		
	/**
	 * Opens the first attached USB device with the matching ids, claims its interface 0 and
	 * records that interface's endpoints. It returns false when any of these steps fails.
	 */
	private boolean openUsbDevice() {
		
		HashMap<String, UsbDevice> deviceList = null;
		UsbDevice dev = null;
		UsbDeviceConnection conn = null;

		if (null == context)
		{
			return false;
		}	
		 		
		permissionIntent = PendingIntent.getBroadcast(context,0, new Intent("com.android.example.USB_PERMISSION"), 0);
		
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (null == usbManager)
		{
			return false;
		}
		deviceList = usbManager.getDeviceList();
		if(deviceList.isEmpty()==false)
		{
			for (UsbDevice udev : deviceList.values()) 
			{		
				if ((vendorId == udev.getVendorId()) && (productId == udev.getProductId())) 
				{	
					dev = udev;
					usbDevice = dev;
					usbDeviceName = usbDevice.getDeviceName();
					break;
				}	
				
			}
		}		
		if (null == usbDevice)
		{
			return false;
		}		
		if (0 >= usbDevice.getInterfaceCount()) 
		{
			return false;
		}		
		usbInterface = usbDevice.getInterface(0);
		if (null == usbInterface) 
		{
			return false;
		}
		// requestPermission returns before the user answers, and the answer is delivered to
		// permissionIntent. The hasPermission check that follows therefore succeeds only when
		// permission was already granted.
		if(false==usbManager.hasPermission(usbDevice))
		{
			usbManager.requestPermission(usbDevice,permissionIntent);
		}
		if(usbManager.hasPermission(usbDevice))
		{
			conn = usbManager.openDevice(usbDevice);
		}	
		if (null == conn)
		{
			return false;
		}	
		// Passing true detaches a kernel driver bound to the interface. If the claim fails, the
		// connection is closed and the method returns false.
		if (conn.claimInterface(usbInterface, true)) 
		{
			usbConnection= conn;
		} 
		else 
		{			
			conn.close();
		}		
		if (null == usbConnection)
		{
			return false;
		}

		// Endpoint 0 is read from and endpoint 1 written to.
		if (usbInterface.getEndpoint(1) != null)
		{
			usbWriteEndpoint= usbInterface.getEndpoint(1);				
		}
		if (usbInterface.getEndpoint(0) != null)
		{
			usbReadEndpoint = usbInterface.getEndpoint(0);
		}			
		// Set only after both endpoints were looked up and the interface was claimed.
		usbReady=1; 
	    return true;
    }



}
