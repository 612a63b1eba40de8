/*
 * Maps native token and driver functions into Java through JNA, each method binding by name to an
 * exported C function that returns an int. Outputs come back through IntByReference cells or
 * caller-allocated byte arrays that the native code writes into.
 */
import com.sun.jna.Library;
import com.sun.jna.ptr.IntByReference;

public interface BBTokenLib extends Library {
    
    /**
     * JNA passes each byte array as a pointer, so every array must be large enough for whatever
     * the native side writes.
     */
    int SystemOSCheck(byte[] OSVer,byte[] OSNum,byte[] User,byte[] DisplayResult); 
    
    //检测CCID驱动是否存在
    int CheckCCIDDriver(IntByReference iExist);
    //修复CCID驱动
    int RepaireCCIDDriver(IntByReference iResult);
    //检测CCID驱动文件完整性
    int CheckFileIntegrity(IntByReference iResult,IntByReference iTokenNum,byte[] MsgInfo); 
    
    /**
     * The by-reference parameter lets native code write a value back, unlike the plain int
     * DisconnectToken takes.
     */
    int ConnectToken(IntByReference ulDevParam);
    int DisconnectToken(int ulDevParam);
    
    int GetTokenNum(IntByReference iTokenNum);
    int GetTokenLabel(int iTokenHandle,byte[] MsgInfo,IntByReference MsgLen);
    int GetTokenATR(int iTokenHandle,byte[] bAtrData,IntByReference ulAtrLen);
    int GetTokenSN(int iTokenHandle,byte[] bTokenSN,IntByReference ulTokenSNLen);
    
    int TokenIsLocked(int iTokenHandle,IntByReference pbLocked);
    int UserPinModified(int iTokenHandle,IntByReference bModified);
    
    int ExAuth3F00(int iTokenHandle);
    int ExAuth3F01(int iTokenHandle);

    int USBKeyCheckInternalCSPName(int ulTokenHandle,IntByReference boolValue);
    int GetInternalCSPName(int iTokenHandle,byte[] csp_Name);

    int CheckCardFileStructor(int iTokenHandle,IntByReference boolResult);        
    int InitToken(int iTokenHandle);
    
 
    int GetPKCS11ModulePath(byte[] XP_PKCSPath);
    int PKCS11ModuleCheck(IntByReference result);
    int RepairPKCS11Module(IntByReference result);
    
    //检测WDService服务是否运行
    int WDServiceRunning(IntByReference iResult);
    int RepaireWDService(IntByReference iResult);
    
}
