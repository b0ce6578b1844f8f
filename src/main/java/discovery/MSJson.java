package discovery;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the device templates in assets/templates.json: for each template, tag -> key -> OID, and
 * the devices (OEM id and, optionally, model id) that use a template other than "default".
 */
public class MSJson {

	private static final String TEMPLATE_FILE = "templates.json";
	private static final String DEFAULT_TEMPLATE = "default";

	private JSONObject root;

	public MSJson(Context context) {
		try (InputStream in = context.getAssets().open(TEMPLATE_FILE)) {
			byte[] bytes = new byte[in.available()];
			int read = 0;
			while (read < bytes.length) {
				read += in.read(bytes, read, bytes.length - read);
			}
			root = new JSONObject(new String(bytes, "UTF-8"));
		} catch (IOException | JSONException e) {
			root = new JSONObject();
		}
	}

	/**
	 * Returns the name of the template for this device, or null when the default template serves it.
	 */
	public String getTemplateForDeviceOEMId(String deviceOEMId, String deviceModelId) {
		JSONArray devices = root.optJSONArray("devices");
		if (deviceOEMId == null || devices == null) {
			return null;
		}
		for (int i = 0; i < devices.length(); i++) {
			JSONObject device = devices.optJSONObject(i);
			String model = device.optString("model", null);
			if (deviceOEMId.trim().equals(device.optString("oem"))
					&& (model == null || (deviceModelId != null && deviceModelId.contains(model)))) {
				return device.optString("template");
			}
		}
		return null;
	}

	/**
	 * Returns the keys and OIDs of one tag in template order, taken from the default template when
	 * the named template is null or lacks the tag.
	 */
	public LinkedHashMap<String, String> getJsonForTagName(String tagName, String templateName) {
		LinkedHashMap<String, String> oids = new LinkedHashMap<String, String>();
		JSONObject templates = root.optJSONObject("templates");
		if (templates == null) {
			return oids;
		}
		JSONObject template = templateName == null ? null : templates.optJSONObject(templateName);
		JSONObject tag = template == null ? null : template.optJSONObject(tagName);
		if (tag == null) {
			template = templates.optJSONObject(DEFAULT_TEMPLATE);
			tag = template == null ? null : template.optJSONObject(tagName);
		}
		if (tag != null) {
			for (Iterator<String> keys = tag.keys(); keys.hasNext();) {
				String key = keys.next();
				oids.put(key, tag.optString(key));
			}
		}
		return oids;
	}
}
