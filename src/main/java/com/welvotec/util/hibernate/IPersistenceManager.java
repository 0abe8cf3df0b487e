package com.welvotec.util.hibernate;

import org.hibernate.Session;

/**
 * Gives access to the Hibernate session of a persistence manager; the caller of
 * ForUtil.CSession hands in the implementation.
 */
public interface IPersistenceManager {

	/**
	 * The test expects ForUtil.CSession to return this exact session.
	 */
	Session getHSession();
}
