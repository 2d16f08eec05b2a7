// Stand-in for Google's sign-in service on a device (on a phone, Credential Manager reaches it
// through Google Play services); see README. On the test class path only: a run registers it as
// the device's Credential Manager provider and sets the account the device holds.
package signin

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialOption
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import java.util.concurrent.Executor

object DeviceSignIn {
  /** The Google account the device holds, or null. */
  @Volatile var account: String? = null
  /** Each entry: the user closes the next request's sheet, and the service says this. */
  val closedSheets = ArrayDeque<String>()
  /** The options the service was asked for, in order. */
  val requests = ArrayList<CredentialOption>()

  /** Makes the provider the device's sign-in route, as a device without a framework credential service has. */
  fun install(context: Context) {
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    shadowOf(context.packageManager).addOrUpdateService(ServiceInfo().apply {
      packageName = context.packageName
      name = "signin.SignInService"
      metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", Provider::class.java.name) }
    })
  }

  class Provider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
      context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
      executor: Executor, callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
      val option = request.credentialOptions.single()
      requests.add(option)
      val (clientId, nonce) = when (option) {
        is GetSignInWithGoogleOption -> option.serverClientId to option.nonce
        is GetGoogleIdOption -> option.serverClientId to option.nonce
        else -> null to null
      }
      val closed = closedSheets.removeFirstOrNull()
      val holder = account
      executor.execute {
        when {
          closed != null -> callback.onError(GetCredentialCancellationException(closed))
          holder == null || clientId == null -> callback.onError(NoCredentialException("no Google account on this device"))
          else -> callback.onResult(GetCredentialResponse(GoogleIdTokenCredential.Builder().setId(holder).setIdToken(idToken(clientId, nonce, holder)).build()))
        }
      }
    }

    /** An unsigned JWT whose claims are the request's: audience, nonce and account. */
    private fun idToken(clientId: String, nonce: String?, holder: String): String {
      fun part(json: JSONObject) = Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
      val claims = JSONObject().put("aud", clientId).put("nonce", nonce).put("email", holder).put("sub", holder)
      return part(JSONObject().put("alg", "none")) + "." + part(claims) + "."
    }

    override fun onCreateCredential(
      context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?,
      executor: Executor, callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialNoCreateOptionException()) }

    override fun onClearCredential(
      request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?,
      executor: Executor, callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }
  }
}
