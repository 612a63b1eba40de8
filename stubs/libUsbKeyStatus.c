/*
 * Stand-in for the native token status library libUsbKeyStatus.so, which the diagnosis calls
 * through JNA (BBTokenLib). What the system can tell (its name, kernel, language and word size,
 * the library folder and the PKCS#11 module) is found out for real. The token and the smart-card
 * service are a device and a host service: they are a plain simulation whose state is the
 * key=value file named by the environment variable USBKEY_STATE, read afresh on each call. With no
 * such variable or file, the service is stopped, the module unregistered and no token inserted.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <libgen.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/utsname.h>
#include <unistd.h>

#define OK 0
#define ERR_FAIL ((int) 0x80000001)
#define ERR_NO_FILE 0x303
#define ERR_LOAD 0x7000007
#define ERR_AUTH_3F00 ((int) 0x8000010a)

#define HANDLE 1
#define CHECK_HANDLE(h) if ((h) != HANDLE) return ERR_FAIL

#define STATUS_LIB "libUsbKeyStatus.so"
#define MODULE_LIB "libwdpkcs_SignatureP11.so"

#define MAX_LINES 64

static char lines[MAX_LINES][256];
static int count;

static void load(void)
{
	const char *path = getenv("USBKEY_STATE");
	FILE *f;

	count = 0;
	if (!path || !(f = fopen(path, "r")))
		return;
	while (count < MAX_LINES && fgets(lines[count], sizeof lines[0], f)) {
		lines[count][strcspn(lines[count], "\r\n")] = 0;
		count++;
	}
	fclose(f);
}

/* The index of the key's line in what load() read, or -1. */
static int find(const char *key)
{
	size_t n = strlen(key);

	for (int i = 0; i < count; i++)
		if (!strncmp(lines[i], key, n) && lines[i][n] == '=')
			return i;
	return -1;
}

static const char *get(const char *key)
{
	int i;

	load();
	i = find(key);
	return i < 0 ? "" : lines[i] + strlen(key) + 1;
}

static int number(const char *key)
{
	return atoi(get(key));
}

/* Writes key=value into the state file, keeping its other lines; 1 when written, else 0. */
static int put(const char *key, const char *value)
{
	const char *path = getenv("USBKEY_STATE");
	FILE *f;
	int i;

	load();
	i = find(key);
	if (i < 0 && count == MAX_LINES)
		return 0;
	if (i < 0)
		i = count++;
	snprintf(lines[i], sizeof lines[0], "%s=%s", key, value);
	if (!path || !(f = fopen(path, "w")))
		return 0;
	for (i = 0; i < count; i++)
		fprintf(f, "%s\n", lines[i]);
	return fclose(f) == 0;
}

/* The folder that this library was loaded from. */
static char *folder(char *buf, size_t size)
{
	Dl_info info;

	dladdr((void *) folder, &info);
	snprintf(buf, size, "%s", info.dli_fname);
	return dirname(buf);
}

static void module_path(char *path, size_t size)
{
	char buf[PATH_MAX];

	snprintf(path, size, "%s/%s", folder(buf, sizeof buf), MODULE_LIB);
}

static int module_loads(void)
{
	char path[PATH_MAX];
	void *module;

	module_path(path, sizeof path);
	module = dlopen(path, RTLD_NOW);
	if (module)
		dlclose(module);
	return module != NULL;
}

/* Copies a text of the token; a null buffer only reports its length. */
static int token_text(int handle, const char *key, char *buf, int *len)
{
	const char *value = get(key);
	int n = strlen(value);

	CHECK_HANDLE(handle);
	if (buf && *len < n)
		return ERR_FAIL;
	if (buf)
		memcpy(buf, value, n);
	*len = n;
	return OK;
}

int SystemOSCheck(char *type, char *lang, char *kernel, char *bits)
{
	struct utsname u;
	const char *l = getenv("LANG");

	if (uname(&u))
		return ERR_FAIL;
	snprintf(type, 100, "%s", u.sysname);
	snprintf(lang, 100, "%s", l && *l ? l : "C");
	snprintf(kernel, 100, "%s", u.release);
	snprintf(bits, 100, "%d", (int) sizeof(void *) * 8);
	return OK;
}

int CheckFileIntegrity(int *result, int *missing, char *names)
{
	static const char *files[] = { STATUS_LIB, MODULE_LIB };
	char buf[PATH_MAX], path[PATH_MAX];
	const char *dir = folder(buf, sizeof buf);

	*missing = 0;
	names[0] = 0;
	for (int i = 0; i < 2; i++) {
		snprintf(path, sizeof path, "%s/%s", dir, files[i]);
		if (access(path, F_OK)) {
			if ((*missing)++)
				strcat(names, ",");
			strcat(names, files[i]);
		}
	}
	*result = *missing == 0;
	return OK;
}

int GetPKCS11ModulePath(char *path)
{
	module_path(path, 1024);
	return access(path, F_OK) ? ERR_NO_FILE : OK;
}

int PKCS11ModuleCheck(int *result)
{
	if (!module_loads())
		return ERR_LOAD;
	*result = number("module");
	return OK;
}

int RepairPKCS11Module(int *result)
{
	if (!module_loads())
		return ERR_LOAD;
	*result = put("module", "1");
	return OK;
}

int WDServiceRunning(int *result)
{
	*result = number("service");
	return OK;
}

int RepaireWDService(int *result)
{
	*result = put("service", "1");
	return OK;
}

int GetTokenNum(int *num)
{
	*num = number("tokens");
	return OK;
}

int ConnectToken(int *handle)
{
	if (number("tokens") < 1)
		return ERR_FAIL;
	*handle = HANDLE;
	return OK;
}

int DisconnectToken(int handle)
{
	CHECK_HANDLE(handle);
	return OK;
}

int GetTokenATR(int handle, char *atr, int *len)
{
	return token_text(handle, "atr", atr, len);
}

int GetTokenSN(int handle, char *sn, int *len)
{
	return token_text(handle, "sn", sn, len);
}

int GetInternalCSPName(int handle, char *name)
{
	CHECK_HANDLE(handle);
	snprintf(name, 100, "%s", get("csp"));
	return OK;
}

int ExAuth3F01(int handle)
{
	const char *auth = get("auth");

	CHECK_HANDLE(handle);
	if (!strcmp(auth, "3F01"))
		return OK;
	return strcmp(auth, "3F00") ? ERR_FAIL : ERR_AUTH_3F00;
}

int ExAuth3F00(int handle)
{
	CHECK_HANDLE(handle);
	return strcmp(get("auth"), "3F00") ? ERR_FAIL : OK;
}

int TokenIsLocked(int handle, int *locked)
{
	CHECK_HANDLE(handle);
	*locked = number("locked");
	return OK;
}

int UserPinModified(int handle, int *modified)
{
	CHECK_HANDLE(handle);
	*modified = number("modified");
	return OK;
}

int CheckCardFileStructor(int handle, int *whole)
{
	CHECK_HANDLE(handle);
	*whole = number("structure");
	return OK;
}

int InitToken(int handle)
{
	CHECK_HANDLE(handle);
	if (put("auth", "3F01") && put("structure", "1") && put("locked", "0") && put("modified", "0"))
		return OK;
	return ERR_FAIL;
}
