/*
 * Stand-in for the native hidapi library that hid4java loads (no HID device can be made here): it
 * plays one GlucoCard SM (USB HID 0x0efb:0x0018). The meter is enumerated only while the file
 * named by GLUCOCARD_SM_PLUGGED exists; it answers the packets of UtilityUSB and GlucoCardSMDriver
 * (ENQ and COMMAND with ACK, R003| with "<serial>|", R100| with "<count>|", R102nnn| with the n-th
 * reading: 4-digit value, yyMMddHHmm, 2-hex-digit flag), computed from the serial in
 * GLUCOCARD_SM_SERIAL and the readings file named by GLUCOCARD_SM_READINGS, one reading a line:
 * "yyyy-MM-dd HH:mm value flag" (flag in hex).
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <wchar.h>

#define PACKET 64

struct hid_device_info {
	char *path;
	unsigned short vendor_id;
	unsigned short product_id;
	wchar_t *serial_number;
	unsigned short release_number;
	wchar_t *manufacturer_string;
	wchar_t *product_string;
	unsigned short usage_page;
	unsigned short usage;
	int interface_number;
	struct hid_device_info *next;
};

typedef struct hid_device {
	void *self;
	unsigned char reply[PACKET];
	int pending;
} hid_device;

static const char *env(const char *name, const char *otherwise)
{
	const char *v = getenv(name);
	return v ? v : otherwise;
}

static int plugged(void)
{
	const char *f = getenv("GLUCOCARD_SM_PLUGGED");
	return f && access(f, F_OK) == 0;
}

int hid_init(void) { return 0; }

int hid_exit(void) { return 0; }

struct hid_device_info *hid_enumerate(unsigned short vendor_id, unsigned short product_id)
{
	struct hid_device_info *d;
	if (!plugged() || (vendor_id && vendor_id != 0x0efb) || (product_id && product_id != 0x0018))
		return NULL;
	d = calloc(1, sizeof *d);
	d->path = strdup("glucocard-sm");
	d->vendor_id = 0x0efb;
	d->product_id = 0x0018;
	d->serial_number = wcsdup(L"");
	d->release_number = 0x0100;
	d->manufacturer_string = wcsdup(L"Arkray");
	d->product_string = wcsdup(L"GlucoCard SM");
	return d;
}

void hid_free_enumeration(struct hid_device_info *d)
{
	while (d) {
		struct hid_device_info *next = d->next;
		free(d->path);
		free(d->serial_number);
		free(d->manufacturer_string);
		free(d->product_string);
		free(d);
		d = next;
	}
}

hid_device *hid_open_path(const char *path)
{
	hid_device *dev;
	if (!plugged())
		return NULL;
	dev = calloc(1, sizeof *dev);
	dev->self = dev;
	return dev;
}

hid_device *hid_open(unsigned short vendor_id, unsigned short product_id, const wchar_t *serial)
{
	return hid_open_path("glucocard-sm");
}

void hid_close(hid_device *dev) { free(dev); }

/* The n-th line of the readings file as the meter keeps it, or 0 past the last; returns the count. */
static int reading(int n, char *out)
{
	FILE *f = fopen(env("GLUCOCARD_SM_READINGS", "readings.txt"), "r");
	char line[256];
	int count = 0, y, mo, d, h, mi, value;
	unsigned flag;
	if (!f)
		return 0;
	while (fgets(line, sizeof line, f)) {
		flag = 0;
		if (sscanf(line, "%d-%d-%d %d:%d %d %x", &y, &mo, &d, &h, &mi, &value, &flag) < 6)
			continue;
		if (count++ == n && out)
			sprintf(out, "%04d%02d%02d%02d%02d%02d%02X", value, y % 100, mo, d, h, mi, flag & 0xFF);
	}
	fclose(f);
	return count;
}

int hid_write(hid_device *dev, const unsigned char *data, size_t length)
{
	char command[PACKET + 1] = {0};
	int n;
	/* data[0] is the report number */
	memcpy(command, data + 1, length - 1 < PACKET ? length - 1 : PACKET);
	memset(dev->reply, 0, PACKET);
	if (strcmp(command, "R003|") == 0)
		snprintf((char *) dev->reply, PACKET, "%s|", env("GLUCOCARD_SM_SERIAL", "0000000"));
	else if (strcmp(command, "R100|") == 0)
		snprintf((char *) dev->reply, PACKET, "%d|", reading(-1, NULL));
	else if (sscanf(command, "R102%3d|", &n) == 1)
		reading(n, (char *) dev->reply);
	else
		dev->reply[0] = 0x06;
	dev->pending = 1;
	return (int) length;
}

int hid_read_timeout(hid_device *dev, unsigned char *data, size_t length, int milliseconds)
{
	if (!dev->pending)
		return 0;
	dev->pending = 0;
	memcpy(data, dev->reply, length < PACKET ? length : PACKET);
	return length < PACKET ? (int) length : PACKET;
}

int hid_read(hid_device *dev, unsigned char *data, size_t length)
{
	return hid_read_timeout(dev, data, length, -1);
}

int hid_set_nonblocking(hid_device *dev, int nonblock) { return 0; }

static int string(const wchar_t *s, wchar_t *out, size_t max)
{
	wcsncpy(out, s, max);
	if (max)
		out[max - 1] = 0;
	return 0;
}

int hid_get_manufacturer_string(hid_device *dev, wchar_t *s, size_t max) { return string(L"Arkray", s, max); }

int hid_get_product_string(hid_device *dev, wchar_t *s, size_t max) { return string(L"GlucoCard SM", s, max); }

int hid_get_serial_number_string(hid_device *dev, wchar_t *s, size_t max) { return string(L"", s, max); }

const wchar_t *hid_error(hid_device *dev) { return NULL; }
