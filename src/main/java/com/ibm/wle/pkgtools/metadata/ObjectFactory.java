package com.ibm.wle.pkgtools.metadata;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.ibm.wle.pkgtools.metadata package.
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Create a new ObjectFactory that can be used to create new instances of schema
	 * derived classes for package: com.ibm.wle.pkgtools.metadata
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link APARInstallation }
	 * 
	 */
	public APARInstallation createAPARInstallation() {
		// Each create method returns a new, empty instance with no defaults set. The @XmlRegistry
		// annotation lets a JAXBContext built for this package find these types.
		return new APARInstallation();
	}

	/**
	 * Create an instance of {@link APAR }
	 * 
	 */
	public APAR createAPAR() {
		return new APAR();
	}

	/**
	 * Create an instance of {@link Dependencies }
	 * 
	 */
	public Dependencies createDependencies() {
		return new Dependencies();
	}
}
