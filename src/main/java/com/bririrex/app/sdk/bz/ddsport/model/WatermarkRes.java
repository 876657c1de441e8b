/*
 * Serializable watermark resource record that sorts by weight, highest first.
 */
package com.bririrex.app.sdk.bz.ddsport.model;

import java.io.Serializable;

public class WatermarkRes implements Serializable,Comparable<WatermarkRes>{
    /**
     * A fixed id keeps serialized objects readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 5387295399895262902L;
    public long  id;
    public int status;
    public int weight;
    public String name;
    public String path;
    @Override
    public int compareTo(WatermarkRes another) {
        if(another.weight>this.weight){
            return 1;
        }else if(another.weight<this.weight){
            return -1;
        }else{
            return 0;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("WatermarkRes{");
        builder.append("id=").append(id).append(", ");
        builder.append("status=").append(status).append(", ");
        builder.append("weight=").append(weight).append(", ");
        builder.append("name='").append(name).append("'").append(", ");
        builder.append("path='").append(path).append("'");
        builder.append("}");
        return builder.toString();
    }
}
