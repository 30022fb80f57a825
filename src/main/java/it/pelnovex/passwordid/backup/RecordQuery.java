/*
 * Builds SQL that lists records with their category and type names. Either name falls back to
 * 'Unfiled' when the link is missing or points to a row marked deleted. iconid and mask come from
 * the custom type if present, then from the type, and otherwise are 0. Left joins keep every
 * record.
 */
package it.pelnovex.passwordid.backup;

public final class RecordQuery {
	
	public static String buildRecordQuery( boolean active) {
		String query = new StringBuilder()
		.append("select  a.*, ")
		.append("CASE WHEN (b.name not null) THEN ")
		.append(" b.name ELSE 'Unfiled' END as category, ")
		.append("CASE WHEN (c.name not null) THEN ")
		.append(" c.name ELSE 'Unfiled' END as type, ")
		.append("CASE WHEN (ct1.iconid not null) THEN ")
		.append(" ct1.iconid ELSE ")
		.append("CASE WHEN (c.iconid not null) THEN")
		.append(" c.iconid ELSE 0 END END ")
		.append("AS iconid, ")
		.append("CASE WHEN (ct1.mask not null) THEN ")
		.append(" ct1.mask ELSE ")
		.append("CASE WHEN (c.mask not null) THEN")
		.append(" c.mask ELSE 0 END END as mask")
		.append(" from ")
		.append( "recordstable")
		.append( " as a left join ")
		.append( "typestable")
		.append( " as c ON ")
		.append( "( a.typeuid = c.uid AND c.deleted ")
		.append( "= 'false' ) left join ")
		.append( "customtypestable")
		.append( " as ct1 ON ")
		.append( "( a.customtypeuid = ct1.uid AND ct1.deleted ")
		.append( "= 'false' ) left join  ")
		.append( "categoriestable")
		.append( " as b ON ")
		.append( "( a.categoryuid = b.uid AND b.deleted ")
		.append( "= 'false'  ) ")
		.append(" WHERE 1=1 ")
		.toString();
		// WHERE 1=1 lets this filter be appended with AND. The deleted column is compared as the
		// text 'false'.
		if ( active )
			query += " AND a.deleted = 'false'";
		return query;
	}
	
}
