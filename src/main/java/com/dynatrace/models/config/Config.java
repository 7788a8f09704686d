package com.dynatrace.models.config;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Settings for one endpoint, read from JSON by parseConfig; the password field holds the decoded
 * value once parsing finishes.
 */
public class Config {
    private static final Logger log = LogManager.getLogger("dynatrace-jdbc-connector");

    private List<QueryConfig> queries;
    private String host;
    private Integer port;
    private String username;
    private String password;
    private String database;
    private String logLevel;
    private String driverClassName;
    private String connectionString;
    private String oracleListenerType;
    private boolean useSSL;

    @Override
    public String toString() {
        // Password and connection string are left out so that logging the config does not print
        // them.
        return "Config{" +
                " host='" + host + '\'' +
                ", username='" + username + '\'' +
                ", port=" + port +
                ", database='" + database + '\'' +
                ", logLevel='" + logLevel + '\'' +
                '}';
    }

    /**
     * Gets all queries that should be run, based of the config
     * @return List of queries to run
     */
    public List<QueryConfig> getQueries(){
        return queries;
    }

    /**
     * Finds the query in the query list by name
     * @return The query, if found, else null
     */
    public QueryConfig findQueryByName(String name){
        // Throws NullPointerException when the config had no queries array, and also when a query
        // has no name.
        for (QueryConfig query : queries){
            // The first query whose name matches exactly wins; later duplicates are never
            // returned.
            if (query.getName().equals(name)){
                return query;
            }
        }
        return null;
    }

    public void setQueries(List<QueryConfig> queries) {
        this.queries = queries;
    }

    /**
     * Gets the host name or IP of the source DB host
     * @return The host
     */
    public String getHost(){
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Gets the username to connect to the database with
     * @return the username to use
     */
    public String getUsername(){
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Gets the password to use when connecting to the DB host
     * @return the password to use
     */
    public String getPassword(){
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Gets the port to connect to the DB host with
     * @return the port used
     */
    public Integer getPort(){
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    /**
     * Gets the log level that has been set by the user
     * @return the log level used
     */
    public String getLogLevel(){
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Gets the database specifically
     * @return the database used
     */
    public String getDatabase(){
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    /**
     * The driver class used
     * @return the Java class name of the driver used
     */
    public String getDriverClassName(){
        return driverClassName;
    }

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    /**
     * Gets if SSL is to be used
     * @return true if SSL is to be used
     */
    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public String getConnectionString() {
        return connectionString;
    }

    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }

    public String getOracleListenerType() {
        return oracleListenerType;
    }

    public void setOracleListenerType(String oracleListenerType) {
        this.oracleListenerType = oracleListenerType;
    }

    /**
     * Parses the endpoint config from the config folder under the given temp folder.
     * A Base64 encoded password is decoded; without one, the password is read from
     * the DATABASE_PASSWORD environment variable.
     * @param endpoint The endpoint name
     * @return The parsed Config
     * @throws IOException IOException
     */
    public static Config parseConfig(String tempFolder, String endpoint) throws IOException {
        Path filePath = Paths.get(tempFolder, "config", String.format("%s.json", endpoint));
        log.info("Attempting to read file '{}'", filePath);
        // The file is decoded with the platform default charset, so non-ASCII text in the JSON
        // depends on the JVM's default encoding.
        String contents = new String(Files.readAllBytes(filePath));
        log.info(String.format("Parsing %s", filePath));
        // Gson fills fields by reflection using their names, so renaming a field changes which
        // JSON key it reads; keys absent from the file stay null, or false for useSSL.
        Config config = new Gson().fromJson(contents, Config.class);
        // A non-empty password in the file must be Base64; invalid input makes decode throw
        // IllegalArgumentException, which escapes this method unchecked.
        if (config.getPassword() !=null && !config.getPassword().isEmpty()) {
            config.setPassword(new String(Base64.getDecoder().decode(config.getPassword())));
        } else {
            log.info("Reading the password from the environment variable");
            // If the variable is unset the password becomes null, and nothing here rejects that.
            config.setPassword(System.getenv("DATABASE_PASSWORD"));
        }
        return config;
    }
}
