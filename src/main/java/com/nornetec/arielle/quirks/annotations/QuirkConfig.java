/*
 * Must keep RUNTIME retention so ResultPackageAsModelsFromZip can read it by reflection. Every
 * plugin in its list that is not marked QuirkIgnore needs this annotation, because its value is
 * read without a null check.
 */
package com.nornetec.arielle.quirks.annotations;

import com.nornetec.arielle.model.types.Product;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The products whose result files a QuirkPlugin is run on.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface QuirkConfig {

  Product[] value();
}
