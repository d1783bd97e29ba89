package com.nornetec.chops.uimodel;

/**
 * Chops UI model offered as a service.
 */
public interface ChopsService extends ChopsUiModel {
}
