/*
 * Stand-in for the platform's form service: a form allows guest access when it is one of the
 * forms listed in the setting form.guestAccess (default pc_main_console).
 */
package kd.bos.mservice;

import java.util.Arrays;

import kd.bos.util.SystemProperties;

public class FormService {

	public boolean checkGuestAccess(String formId) {
		return Arrays.asList(SystemProperties.getProperty("form.guestAccess", "pc_main_console").split(","))
				.contains(formId);
	}
}
