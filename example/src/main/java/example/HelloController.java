/*
 * Answers requests to /hello with a fixed text body, written through the Result that VRaptor's
 * container passes to the constructor.
 */
package example;

import br.com.caelum.vraptor.Path;
import br.com.caelum.vraptor.Resource;
import br.com.caelum.vraptor.Result;
import br.com.caelum.vraptor.view.Results;

@Resource
public class HelloController {
  private final Result result;

  public HelloController(Result result) {
    this.result = result;
  }

  @Path("/hello")
  public void hello() {
    result.use(Results.http()).body("Hello from VRaptor");
  }
}
