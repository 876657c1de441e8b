/*
 * Models an order with its plate, payment, refund and discount details, passed between Android
 * components as a Parcelable and sortable newest first. Status, pay-type and refund flags are int
 * codes defined as constants here. equals and hashCode use the same core fields, while
 * writeToParcel and CREATOR carry every field in one fixed order.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 订单信息
 *
 */
public class ViolationOrderInfo implements Parcelable,Comparable<ViolationOrderInfo> {
    /**未处理 订单状态*/
    public static final int VIOLATION_ORDER_STATUS_UNTREATED = 0;
    /**处理中 订单状态*/
    public static final int VIOLATION_ORDER_STATUS_HANDLING = 1;
    /**完成处理 订单状态*/
    public static final int VIOLATION_ORDER_STATUS_HANDLE_COMPLETED = 2;
    /**申请退款 订单状态*/
    public static final int VIOLATION_ORDER_STATUS_APPLY_REFUND = 3;
    /**完成退款 订单状态*/
    public static final int VIOLATION_ORDER_STATUS_REFUND_COMPLETED = 4;
    /**异常 订单状态*/
    public static final int VIOLATION_ORDER_STATUS_EXCEPTION = 5;
    /**微信 支付方式*/
    public static final int PAY_TYPE_WECHAT = 11;
    /**支付宝 支付方式*/
    public static final int PAY_TYPE_ALIPAY = 21;

    /**不可申请退款*/
    public static final int REFUND_DISABLE =0;
    /**可申请退款*/
    public static final int REFUND_ENABLE =1;

    public long id;
    /**订单号*/
    public String orderId;
    public String payOrderId;
    /**车牌号*/
    public String plate;
    /**下单时间*/
    public long createTime;
    /**订单状态：0 未处理 1 处理中 2 处理完成 3 申请退款 4 已退款 5 异常*/
    public int status;
    /**订单支付方式(11 微信支付, 21 支付宝支付)*/
    public int payType;
    /**是否可以申请退款*/
    public int canRefund;
    /**实付金额*/
    public int amount;
    /**订单类型*/
    public int orderType;
    /**退款凭证*/
    public List<Refund> refundPath;
    /**退/申请/拒绝退款原因*/
    public String reason;
    /**优惠金额*/
    public int favourable;
    /**优惠状态*/
    public int favourableStatus;

    /**用户支付金额*/
    public float userPayNum;

    @Override
    public int compareTo(ViolationOrderInfo o) {
        // Sorts newest first: a later createTime yields -1. Only createTime is compared, so
        // distinct orders with the same createTime compare as 0 even though equals tells them
        // apart.
        long ret = this.createTime -o.createTime;
        return ret >0?-1:(ret<0?1:0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        // Compares id, status, payType, canRefund, amount, orderType and createTime, plus orderId,
        // payOrderId, plate and reason with null treated as its own value. refundPath, favourable,
        // favourableStatus and userPayNum do not affect equality.
        final ViolationOrderInfo that = (ViolationOrderInfo)o;
        if (id != that.id) {
            return false;
        }
        if (status != that.status) {
            return false;
        }
        if (payType != that.payType) {
            return false;
        }
        if (canRefund != that.canRefund) {
            return false;
        }
        if (amount != that.amount) {
            return false;
        }
        if (orderType != that.orderType) {
            return false;
        }
        if (orderId != null ? !orderId.equals(that.orderId) : that.orderId != null) {
            return false;
        }
        if (payOrderId != null ? !payOrderId.equals(that.payOrderId) : that.payOrderId != null) {
            return false;
        }
        if (plate != null ? !plate.equals(that.plate) : that.plate != null) {
            return false;
        }
        if (createTime != that.createTime) {
            return false;
        }
        if (reason != null ? !reason.equals(that.reason) : that.reason != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields that equals compares, so equal orders hash alike. The long id is
        // folded as id ^ (id >>> 32), while createTime is cast to int, keeping only its low 32
        // bits.
        int result = (int)(id ^ (id >>> 32));
        result = 31 * result + (orderId != null ? orderId.hashCode() : 0);
        result = 31 * result + (payOrderId != null ? payOrderId.hashCode() : 0);
        result = 31 * result + (plate != null ? plate.hashCode() : 0);
        result = 31 * result + (int)createTime;
        result = 31 * result + status;
        result = 31 * result + payType;
        result = 31 * result + canRefund;
        result = 31 * result + amount;
        result = 31 * result + orderType;
        result = 31 * result + (reason != null ? reason.hashCode() : 0);

        return result;
    }

    @Override
    public String toString() {
        // payOrderId, canRefund and refundPath are not printed.
        return "ViolationOrderInfo{" +
                "id=" + id +
                ", orderId='" + orderId + '\'' +
                ", plate='" + plate + '\'' +
                ", createTime='" + createTime + '\'' +
                ", status=" + status +
                ", payType=" + payType +
                ", amount=" + amount +
                ", orderType=" + orderType +
                ", favourable=" + favourable +
                ", favourableStatus=" + favourableStatus +
                ", orderDetails="  +
                ", userPayNum=" + userPayNum +
                ", reason='" + reason + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the contract with createFromParcel; both must change together.
        dest.writeLong(this.id);
        dest.writeString(this.orderId);
        dest.writeString(this.payOrderId);
        dest.writeString(this.plate);
        dest.writeLong(this.createTime);
        dest.writeInt(this.status);
        dest.writeInt(this.payType);
        dest.writeInt(this.canRefund);
        dest.writeInt(this.amount);
        dest.writeInt(this.orderType);
        // writeList stores each Refund through Parcel's generic value writing, so Refund has to be
        // a type Parcel can write, such as Parcelable or Serializable.
        dest.writeList(this.refundPath);
        dest.writeString(this.reason);
        dest.writeInt(this.favourable);
        dest.writeInt(this.favourableStatus);
        dest.writeFloat(this.userPayNum);
    }

    /**
     * Starts from a default instance and reads the fields in writeToParcel's order.
     */
    public static final Creator<ViolationOrderInfo> CREATOR = new Creator<ViolationOrderInfo>() {
        @Override
        public ViolationOrderInfo createFromParcel(Parcel source) {
            ViolationOrderInfo item = new ViolationOrderInfo();
            item.id = source.readLong();
            item.orderId = source.readString();
            item.payOrderId = source.readString();
            item.plate=source.readString();
            item.createTime=source.readLong();
            item.status = source.readInt();
            item.payType = source.readInt();
            item.canRefund = source.readInt();
            item.amount = source.readInt();
            item.orderType = source.readInt();
            // Reads back with Refund's class loader so that Parcelable Refund entries can be
            // rebuilt; a list written as null comes back as null.
            item.refundPath=source.readArrayList(Refund.class.getClassLoader());
            item.reason=source.readString();
            item.favourable=source.readInt();
            item.favourableStatus=source.readInt();
            item.userPayNum = source.readFloat();

            return item;
        }

        @Override
        public ViolationOrderInfo[] newArray(int size) {
            return new ViolationOrderInfo[size];
        }
    };
}
