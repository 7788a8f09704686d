package com.dynatrace.models.config;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the config's queries array; a list left out of the JSON stays empty.
 */
public class QueryConfig {
    private String name;
    private String query;
    private List<String> extraDimensions = new ArrayList<>();
    private List<String> valueColumns = new ArrayList<>();
    private List<String> dimensionColumns = new ArrayList<>();

    @Override
    public String toString() {
        return "QueryConfig{" +
                "name='" + name + '\'' +
                ", valueColumns=" + valueColumns +
                ", dimensionColumns=" + dimensionColumns +
                ", extraDimensions=" + extraDimensions +
                '}';
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the SQL to run
     * @return the query string
     */
    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Gets the dimensions added to every metric of this query
     * @return entries of the form key=value
     */
    public List<String> getExtraDimensions() {
        return extraDimensions;
    }

    public void setExtraDimensions(List<String> extraDimensions) {
        this.extraDimensions = extraDimensions;
    }

    /**
     * Gets the columns whose values are sent as metrics
     * @return the column names
     */
    public List<String> getValueColumns() {
        return valueColumns;
    }

    public void setValueColumns(List<String> valueColumns) {
        this.valueColumns = valueColumns;
    }

    /**
     * Gets the columns whose values are sent as dimensions of each row's metrics
     * @return the column names
     */
    public List<String> getDimensionColumns() {
        return dimensionColumns;
    }

    public void setDimensionColumns(List<String> dimensionColumns) {
        this.dimensionColumns = dimensionColumns;
    }
}
