/*
 * Declares the deprecated UI-facing operations on benchmark packages (install, update, uninstall,
 * pause, cancel and retry by name), plus refreshing and reading the product state snapshot.
 */
package com.nornetec.chops.uimodel;

import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.chops.uimodel.dto.ProductStateDto;

@Deprecated
public interface ChopsUiModel {
	
	void updateRecommendedTest(TestAndPresetType testAndPresetType);
	void install(String testAndPresetType);
	@Deprecated
	void cancel(String testAndPresetType);
	void update(String testAndPresetType);
	void uninstall(String testAndPresetType);
	void retry(String dlcName);
	/**
	 * Unlike cancel(String), this takes no name.
	 */
	void cancel();
	void pause(String testAndPresetType);
	void updateProductState();
	ProductStateDto getProductStateDto();
	


}
