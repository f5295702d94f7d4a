package synetia.common;

import java.util.List;

/**
 * The registry of the products registered on this installation, served by the product's
 * licensing bundle. Connections can be created only while it lists a product.
 */
public interface IProductRegistry {

    List<String> listRegisteredProducts();
}
