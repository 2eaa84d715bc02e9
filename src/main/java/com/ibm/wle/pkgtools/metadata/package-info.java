/**
 * Sets the default XML namespace for JAXB elements bound in this package.
 */
@XmlSchema(namespace = "http://www.ibm.com/wle/installer/")
package com.ibm.wle.pkgtools.metadata;

import javax.xml.bind.annotation.XmlSchema;
