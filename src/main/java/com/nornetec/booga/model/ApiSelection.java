/*
 * Three API choices a selection can hold: ALL, OPENGL_ES_30, VULKAN.
 */
package com.nornetec.booga.model;

public enum ApiSelection {
	ALL,
	OPENGL_ES_30,
	VULKAN;
	
}
