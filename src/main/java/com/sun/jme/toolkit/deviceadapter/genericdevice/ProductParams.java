package com.sun.jme.toolkit.deviceadapter.genericdevice;

import com.sun.jme.services.productdesc.ProductDescriptor;
import com.sun.jme.toolkit.deviceadapter.api.DeviceAdapter;
import com.sun.jme.toolkit.deviceadapter.api.DeviceProperties;

/**
 * Class that encapsulates the parameters for installing a product.
 * 
 * <br>An object from this class is created with the default constructor.
 * Then the various setters are called to establish the product name,
 * the deviceProperties, etc. So, a typical use of this class is:
 * <br>
 * <br><code>
 *      ProductParams prodParams = new ProductParams(); <br>
 *      prodParams.setProductName( <i>prodName</i>) <br>
 *      prodParams.setDeviceProperties( <i>deviceProperties</i>) <br>
 *      ... <br>
 *      prodParams.setSecondAdapter( <i>secondAdapter</i>) <br>
 * </code>
 */
public class ProductParams {

    /**
     * The product description, built from the string given to
     * {@link #setProductDescriptor(String)}
     */
    private ProductDescriptor productDescriptor;
    /**
     * Name of the product
     */
    private String productName;
    /**
     * An object containing various settings for the product to be
     * installed
     */
    private DeviceProperties deviceProperties;
    /**
     * Port number where the product will send its stdout messages
     */
    private int productStdoutPort;
    /**
     * Port number where the product will send its stderr messages
     */
    private int productStderrPort;
    /**
     * Port number used for the product's JDWP debugging connection
     */
    private int productJdwpPort;
    /**
     * The second adapter used for the product
     */
    private DeviceAdapter secondAdapter;
    
    
    /**
     * Each call builds a new ProductDescriptor from the string and replaces any earlier one. This
     * method does no check on the string. Until it is called, getProductDescriptor returns null.
     */
    public void setProductDescriptor(String JarIdAndClass) {
        productDescriptor = new ProductDescriptor(JarIdAndClass);
    }
    
    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * The object is kept by reference and not copied, so later changes the caller makes to it show
     * through getDeviceProperties.
     */
    public void setDeviceProperties(DeviceProperties deviceProperties) {
        this.deviceProperties = deviceProperties;
    }

    public void setProductJdwpPort(int productJdwpPort) {
        this.productJdwpPort = productJdwpPort;
    }

    public void setProductStderrPort(int productStderrPort) {
        this.productStderrPort = productStderrPort;
    }

    public void setProductStdoutPort(int productStdoutPort) {
        this.productStdoutPort = productStdoutPort;
    }

    /**
     * This may be left unset, and then getSecondAdapter returns null.
     */
    public void setSecondAdapter(DeviceAdapter secondAdapter) {
        this.secondAdapter = secondAdapter;
    }
    
    /**
     * Returns the stored reference itself, so every caller shares the same descriptor.
     */
    public ProductDescriptor getProductDescriptor() {
        return productDescriptor;
    }
    
    public String getProductName() {
        return productName;
    }

    public DeviceProperties getDeviceProperties() {
        return deviceProperties;
    }

    /**
     * The ports are plain ints with no range check. Any port that was never set reads as 0.
     */
    public int getProductJdwpPort() {
        return productJdwpPort;
    }

    public int getProductStderrPort() {
        return productStderrPort;
    }

    public int getProductStdoutPort() {
        return productStdoutPort;
    }

    public DeviceAdapter getSecondAdapter() {
        return secondAdapter;
    }
}
