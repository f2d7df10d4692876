import com.drabenix.connector.jca.cci.EISInteractionSpec;
import com.drabenix.connector.jca.cci.RequestRecord;
import com.drabenix.connector.jca.cci.ResponseRecord;
import com.drabenix.connector.jca.cci.ResultSet;
import com.drabenix.connector.jca.spi.ManagedConnectionFactoryImpl;

import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;

/**
 * Runs one XQuery query on a started server through the resource adapter and prints its result.
 * <p>
 * java -cp 'target/classes:target/lib/*' examples/QueryExample.java [host port user password query]
 */
public class QueryExample {

    @SuppressWarnings("unchecked") // the records are raw maps
    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "localhost";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 3408;
        String user = args.length > 2 ? args[2] : "admin";
        String password = args.length > 3 ? args[3] : "admin";
        String query = args.length > 4 ? args[4] : "<hello>{ 6 * 7 }</hello>";

        // The factory names the server; the connection factory pools connections to it.
        ManagedConnectionFactoryImpl managedConnectionFactory = new ManagedConnectionFactoryImpl();
        managedConnectionFactory.setRemoteHost(host);
        managedConnectionFactory.setRemotePort(port);
        managedConnectionFactory.setLogWriter(new PrintWriter(System.err, true));
        ConnectionFactory connectionFactory = (ConnectionFactory) managedConnectionFactory.createConnectionFactory();

        Connection connection = connectionFactory.getConnection();
        Interaction interaction = connection.createInteraction();

        // Log on: the response carries the new session id.
        ResponseRecord logon = (ResponseRecord) interaction.execute(EISInteractionSpec.LOGON,
                new RequestRecord.Logon(user, password));
        String sessionID = logon.getSessionID();

        // Run the query in that session and print its result.
        RequestRecord.Query request = new RequestRecord.Query(query);
        request.setSessionID(sessionID);
        request.put("auto-commit", Boolean.TRUE);
        request.put("tx-isolation", java.sql.Connection.TRANSACTION_READ_COMMITTED);
        ResultSet result = ((ResponseRecord) interaction.execute(EISInteractionSpec.QUERY, request)).getResultSet();
        System.out.println(new String(result.getBinaryStream().readAllBytes(), StandardCharsets.UTF_8));
        result.close();

        interaction.execute(EISInteractionSpec.LOGOFF, new RequestRecord.Logoff(sessionID));
        interaction.close();
        connection.close();
    }
}
