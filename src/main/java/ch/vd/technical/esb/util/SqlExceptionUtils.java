/*
 * Classifies database failures by the class code of their SQL state, which is the first two
 * characters. A static map from class code to a readable description is filled once when the class
 * loads, and afterwards it is only read. isTemporaryUnavailable looks through an exception's cause
 * chain for a JDBC SQLException, directly or wrapped by Hibernate. It answers true when the class
 * code is missing or falls in a small set of connection, resource and system classes. Hibernate is
 * optional at run time, so every Hibernate-specific lookup is guarded by a class-path probe made
 * on each call.
 */
package ch.vd.technical.esb.util;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.exception.GenericJDBCException;
import org.hibernate.exception.JDBCConnectionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless helper whose members are all static, so it holds no per-call state beyond the shared
 * description map.
 */
public final class SqlExceptionUtils {

	private static final Logger log = LoggerFactory.getLogger(SqlExceptionUtils.class);

	/**
	 * Keyed by the upper-case two-character class code; filled only by the static initializer
	 * below, and read without further writes.
	 */
	private static Map<String,String> SQLEXCEPTIONSDESC = new HashMap<String, String>();

	/**
	 * These constants are the keys of the description map, and four of them also select the
	 * temporary-unavailability classes; each value must stay exactly two characters to match what
	 * extractSqlStateClassCode returns.
	 */
	private final static String C00_UNQUALIFIED_SUCCESSFUL_COMPLETION =  "00";
	private final static String C01_WARNING =  "01";
	private final static String C02_NO_DATA =  "02";
	private final static String C07_DYNAMIC_SQL_ERROR =  "07";
	private final static String C08_CONNECTION_EXCEPTION =  "08";
	private final static String C09_TRIGGERED_ACTION_EXCEPTION =  "09";
	private final static String C0A_FEATURE_NOT_SUPPORTED =  "0A";
	private final static String C0D_INVALID_TARGET_TYPE_SPECIFICATION =  "0D";
	private final static String C0F_INVALID_TOKEN =  "0F";
	private final static String C0K_INVALID_RESIGNAL_STATEMENT =  "0K";
	private final static String C20_CASE_NOT_FOUND_FOR_CASE_STATEMENT =  "20";
	private final static String C21_CARDINALITY_VIOLATION =  "21";
	private final static String C22_DATA_EXCEPTION =  "22";
	private final static String C23_CONSTRAINT_VIOLATION =  "23";
	private final static String C24_INVALID_CURSOR_STATE =  "24";
	private final static String C25_INVALID_TRANSACTION_STATE =  "25";
	private final static String C26_INVALID_SQL_STATEMENT_IDENTIFIER =  "26";
	private final static String C28_INVALID_AUTHORIZATION_SPECIFICATION =  "28";
	private final static String C2D_INVALID_TRANSACTION_TERMINATION =  "2D";
	private final static String C2E_INVALID_CONNECTION_NAME =  "2E";
	private final static String C34_INVALID_CURSOR_NAME =  "34";
	private final static String C36_CURSOR_SENSITIVITY_EXCEPTION =  "36";
	private final static String C38_EXTERNAL_FUNCTION_EXCEPTION =  "38";
	private final static String C39_EXTERNAL_FUNCTION_CALL_EXCEPTION =  "39";
	private final static String C3B_INVALID_SAVEPOINT =  "3B";
	private final static String C40_TRANSACTION_ROLLBACK =  "40";
	private final static String C42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION =  "42";
	private final static String C44_WITH_CHECK_OPTION_VIOLATION =  "44";
	private final static String C46_JAVA_DDL =  "46";
	private final static String C51_INVALID_APPLICATION_STATE =  "51";
	private final static String C53_INVALID_OPERAND_OR_INCONSISTENT_SPECIFICATION =  "53";
	private final static String C54_SQL_OR_PRODUCT_LIMIT_EXCEEDED =  "54";
	private final static String C55_OBJECT_NOT_IN_PREREQUISITE_STATE =  "55";
	private final static String C56_MISCELLANEOUS_SQL_OR_PRODUCT_ERROR =  "56";
	private final static String C57_RESOURCE_NOT_AVAILABLE_OR_OPERATOR_INTERVENTION =  "57";
	private final static String C58_SYSTEM_ERROR =  "58";
	private final static String C99_ALL_OTHERS =  "99";

	static {
		// The insertion order has no effect, since lookups go by key; a code absent here makes
		// getDescription return null.
		SQLEXCEPTIONSDESC.put(C00_UNQUALIFIED_SUCCESSFUL_COMPLETION,"unqualified successful completion");
		SQLEXCEPTIONSDESC.put(C01_WARNING,"Warning");
		SQLEXCEPTIONSDESC.put(C02_NO_DATA,"No Data");
		SQLEXCEPTIONSDESC.put(C07_DYNAMIC_SQL_ERROR,"Dynamic SQL Error");
		SQLEXCEPTIONSDESC.put(C08_CONNECTION_EXCEPTION,"Connection Exception");
		SQLEXCEPTIONSDESC.put(C09_TRIGGERED_ACTION_EXCEPTION,"Triggered Action Exception");
		SQLEXCEPTIONSDESC.put(C0A_FEATURE_NOT_SUPPORTED,"Feature Not Supported");
		SQLEXCEPTIONSDESC.put(C0D_INVALID_TARGET_TYPE_SPECIFICATION,"Invalid Target Type Specification");
		SQLEXCEPTIONSDESC.put(C0F_INVALID_TOKEN,"Invalid Token");
		SQLEXCEPTIONSDESC.put(C0K_INVALID_RESIGNAL_STATEMENT,"Invalid RESIGNAL Statement");
		SQLEXCEPTIONSDESC.put(C20_CASE_NOT_FOUND_FOR_CASE_STATEMENT,"Case Not Found for CASE Statement");
		SQLEXCEPTIONSDESC.put(C21_CARDINALITY_VIOLATION,"Cardinality Violation");
		SQLEXCEPTIONSDESC.put(C22_DATA_EXCEPTION,"Data Exception");
		SQLEXCEPTIONSDESC.put(C23_CONSTRAINT_VIOLATION,"Constraint Violation");
		SQLEXCEPTIONSDESC.put(C24_INVALID_CURSOR_STATE,"Invalid Cursor State");
		SQLEXCEPTIONSDESC.put(C25_INVALID_TRANSACTION_STATE,"Invalid Transaction State");
		SQLEXCEPTIONSDESC.put(C26_INVALID_SQL_STATEMENT_IDENTIFIER,"Invalid SQL Statement Identifier");
		SQLEXCEPTIONSDESC.put(C28_INVALID_AUTHORIZATION_SPECIFICATION,"Invalid Authorization Specification");
		SQLEXCEPTIONSDESC.put(C2D_INVALID_TRANSACTION_TERMINATION,"Invalid Transaction Termination");
		SQLEXCEPTIONSDESC.put(C2E_INVALID_CONNECTION_NAME,"Invalid Connection Name");
		SQLEXCEPTIONSDESC.put(C34_INVALID_CURSOR_NAME,"Invalid Cursor Name");
		SQLEXCEPTIONSDESC.put(C36_CURSOR_SENSITIVITY_EXCEPTION,"Cursor Sensitivity Exception");
		SQLEXCEPTIONSDESC.put(C38_EXTERNAL_FUNCTION_EXCEPTION,"External Function Exception");
		SQLEXCEPTIONSDESC.put(C39_EXTERNAL_FUNCTION_CALL_EXCEPTION,"External Function Call Exception");
		SQLEXCEPTIONSDESC.put(C3B_INVALID_SAVEPOINT,"Invalid SAVEPOINT");
		SQLEXCEPTIONSDESC.put(C40_TRANSACTION_ROLLBACK,"Transaction Rollback");
		SQLEXCEPTIONSDESC.put(C42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION,"Syntax Error or Access Rule Violation");
		SQLEXCEPTIONSDESC.put(C44_WITH_CHECK_OPTION_VIOLATION,"WITH CHECK OPTION Violation");
		SQLEXCEPTIONSDESC.put(C46_JAVA_DDL,"Java DDL");
		SQLEXCEPTIONSDESC.put(C51_INVALID_APPLICATION_STATE,"Invalid Application State");
		SQLEXCEPTIONSDESC.put(C53_INVALID_OPERAND_OR_INCONSISTENT_SPECIFICATION,"Invalid Operand or Inconsistent Specification");
		SQLEXCEPTIONSDESC.put(C54_SQL_OR_PRODUCT_LIMIT_EXCEEDED,"SQL or Product Limit Exceeded");
		SQLEXCEPTIONSDESC.put(C55_OBJECT_NOT_IN_PREREQUISITE_STATE,"Object Not in Prerequisite State");
		SQLEXCEPTIONSDESC.put(C56_MISCELLANEOUS_SQL_OR_PRODUCT_ERROR,"Miscellaneous SQL or Product Error");
		SQLEXCEPTIONSDESC.put(C57_RESOURCE_NOT_AVAILABLE_OR_OPERATOR_INTERVENTION,"Resource Not Available or Operator Intervention");
		SQLEXCEPTIONSDESC.put(C58_SYSTEM_ERROR,"System Error");
		SQLEXCEPTIONSDESC.put(C99_ALL_OTHERS,"All others");
	}

	/**
	 * Extract the SQL State Class Code from a java.sql.SQLException
	 * The expected first two character are retrieved.
	 *
	 * <p>According to the SQL state specification the two letter <i>Class Code</i> identify a particular class of condition.</p>
	 *
	 * @param sqlException An SQLException, it is assumed the SQL State enforces to the specification
	 * @return The SQL State Class Code, two letter representing a particular class of condition, or when it is not possible null
	 */
	private static String extractSqlStateClassCode(SQLException sqlException) {
		// Drivers may return null here; that null is passed through unchanged and is later treated
		// as temporary unavailability.
		String sqlState = sqlException.getSQLState();
		// For example, "08001" becomes "08". A state of two characters or fewer is returned whole,
		// so "08" stays "08" and an empty state stays empty.
		if (sqlState != null && sqlState.length() > 2) {
			return sqlState.substring(0, 2);
		}
		return sqlState;
	}

	/**
	 * Turns an exception's class code into its entry from the description map. It returns null
	 * when the state is null or the code has no entry.
	 */
	private static String getDescription(SQLException sqlException) {
		String sqlStateClassCode = extractSqlStateClassCode(sqlException);
		if (sqlStateClassCode != null) {
			// The code is upper-cased before lookup so that a lower-case letter code such as "0a"
			// still finds its "0A" entry.
			return SQLEXCEPTIONSDESC.get(sqlStateClassCode.toUpperCase());
		}
		return null;
	}

	/**
	 * Determine the exception that was thrown is a temporary unavailability one
	 * A temporary unavailability is a connection, resource or system error, or a SQL state that is missing or unclassified.
	 *
	 * <p><b>Note:</b>Be aware of 'nested' Exception cause by the Hibernate JDBC Exception encapsulation</p>
	 *
	 * @param aException the exception to inspect, including its causes
	 * @return true if it was cause by a temporary unavailability, false otherwise
	 */
	public static boolean isTemporaryUnavailable(Throwable aException) {
		// The probe runs on every call rather than being cached, and it passes false so the class
		// is located without being initialized.
		boolean isHibernateInClasspath = false;
		try {
			Class.forName("org.hibernate.exception.GenericJDBCException", false, SqlExceptionUtils.class.getClassLoader());
			isHibernateInClasspath = true;
		} catch (ClassNotFoundException e) {
			log.debug("No 'org.hibernate.*' in the classpath - Hibernate JDBC exception encapsulation disabled");
		}

		// a plain SQLException somewhere in the cause chain
		SQLException sqlException = ExceptionFinderUtil.findException(aException, SQLException.class);
		// The direct search wins. The Hibernate wrapper is consulted only when no SQLException at
		// all is found in the chain.
		if (sqlException == null) {
			if (isHibernateInClasspath) {
				// maybe a Hibernate GenericJDBCException that encapsulate a SQLException
				GenericJDBCException genericJDBCException = ExceptionFinderUtil.findException(aException, GenericJDBCException.class);
				if (genericJDBCException != null) {
					// This unwraps the SQLException carried by Hibernate's generic JDBC wrapper,
					// so both paths feed the same class-code check below.
					sqlException = genericJDBCException.getSQLException();
				}
			}
		}
		if (sqlException != null) {
			String sqlStateClassCode = extractSqlStateClassCode(sqlException);
			// A missing state counts as temporary, as do classes 08, 57, 58 and 99. Comparison is
			// exact and not upper-cased, which is enough because these four codes are all digits.
			// For example, "57014" gives "57" and returns true, while "23505" gives "23" and falls
			// through.
			if (sqlStateClassCode == null ||
					C08_CONNECTION_EXCEPTION.equals(sqlStateClassCode) ||
					C57_RESOURCE_NOT_AVAILABLE_OR_OPERATOR_INTERVENTION.equals(sqlStateClassCode) ||
					C58_SYSTEM_ERROR.equals(sqlStateClassCode) ||
					C99_ALL_OTHERS.equals(sqlStateClassCode)) {
				return true;
			}
		}

		// This check also runs when an SQLException was found but its class did not qualify. A
		// "23" failure inside a JDBCConnectionException chain therefore still returns true.
		if (isHibernateInClasspath) {
			// maybe a Hibernate JDBCConnectionException
			JDBCConnectionException jdbcConnectionException = ExceptionFinderUtil.findException(aException, JDBCConnectionException.class);
			if (jdbcConnectionException != null) {
				return true;
			}
		}

		// Reached when no SQLException with a qualifying class was found, and no Hibernate
		// connection exception was found or Hibernate is absent.
		return false;
	}
}
