/*
 * Stand-in for the PKCS#11 module libwdpkcs_SignatureP11.so. The program only loads it (PKCS11Lib
 * binds no function) and the status library only checks that it loads, so it is empty.
 */
