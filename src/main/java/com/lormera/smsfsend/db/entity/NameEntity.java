package com.lormera.smsfsend.db.entity;

import java.util.HashMap;
import java.util.Map;

public class NameEntity {
	public static Map<String, String> getProjectionMap() {
		return new HashMap<String, String>();
	}
}
