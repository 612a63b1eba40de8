/*
 * Declares a JNA library interface with no native functions mapped.
 */
import com.sun.jna.Library;

public interface PKCS11Lib extends Library{
    
}
