/*
 * Holds one subscription record with its plan and space through plain getters and setters, and
 * defines value equality over it. equals and hashCode are meant to agree, so that equal instances
 * hash alike in hash-based collections.
 */
package com.obtazo.android.cloudapis.model.base;

import android.text.TextUtils;

public class Subscription {

    private Integer id;
    private String provider;
    private String type;
    private String provider_id;
    private String creationdate;
    /**
     * Expiration date, period and source are typed Object, so callers must check the runtime type
     * before using them.
     */
    private Object expirationdate;
    private String state;
    private Object period;
    private Object source;
    private String modificationdate;
    private SubscribePlan plan;
    private SubscribeSpace space;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getProvider_id() {
        return provider_id;
    }

    public void setProvider_id(String provider_id) {
        this.provider_id = provider_id;
    }

    public String getCreationdate() {
        return creationdate;
    }

    public void setCreationdate(String creationdate) {
        this.creationdate = creationdate;
    }

    public Object getExpirationdate() {
        return expirationdate;
    }

    public void setExpirationdate(Object expirationdate) {
        this.expirationdate = expirationdate;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Object getPeriod() {
        return period;
    }

    public void setPeriod(Object period) {
        this.period = period;
    }

    public Object getSource() {
        return source;
    }

    public void setSource(Object source) {
        this.source = source;
    }

    public String getModificationdate() {
        return modificationdate;
    }

    public void setModificationdate(String modificationdate) {
        this.modificationdate = modificationdate;
    }

    public SubscribePlan getPlan() {
        return plan;
    }

    public void setPlan(SubscribePlan plan) {
        this.plan = plan;
    }

    public SubscribeSpace getSpace() {
        return space;
    }

    public void setSpace(SubscribeSpace space) {
        this.space = space;
    }

    @Override
    public boolean equals(Object rhs){
        // The check uses getClass, so an instance of a subclass is never equal to a Subscription.
        if(rhs == null || rhs.getClass() != this.getClass()){
            return false;
        }
        if(this == rhs){
            return true;
        }else if(plan == null || space == null){
            return false;
        }else{
            Subscription other = (Subscription)rhs;

            // Integer.equals compares values, so two separately boxed ids holding the same number
            // match.
            if(!this.id.equals(other.getId())){
                return false;

            }else if(!TextUtils.equals(this.provider, other.getProvider())){
                return false;

            }else if(!TextUtils.equals(this.type, other.getType())){
                return false;

            }else if(!TextUtils.equals(this.creationdate, other.getCreationdate())){
                return false;

            }else if(!TextUtils.equals(this.provider, other.getProvider())){
                return false;

            }else if(!TextUtils.equals(this.state, other.getState())){
                return false;

            }else if(!TextUtils.equals(this.modificationdate, other.getModificationdate())){
                return false;

            }else if(!this.plan.equals(other.getPlan())){
                return false;

            }else if(!this.space.equals(other.getSpace())){
                return false;
            }else{
                return true;
            }
        }
    }

    /**
     * Consistent with equals: uses only the id and string fields that equals compares.
     */
    @Override
    public int hashCode(){
        // Each field folds in as result = 31 * result + hash, with null counting as 0. With only
        // id 7 set, the result is 7 * 31^5 = 7 * 28629151 = 200404057.
        int result = id == null ? 0 : id.hashCode();
        result = 31 * result + (provider == null ? 0 : provider.hashCode());
        result = 31 * result + (type == null ? 0 : type.hashCode());
        result = 31 * result + (creationdate == null ? 0 : creationdate.hashCode());
        result = 31 * result + (state == null ? 0 : state.hashCode());
        result = 31 * result + (modificationdate == null ? 0 : modificationdate.hashCode());
        return result;
    }
}
