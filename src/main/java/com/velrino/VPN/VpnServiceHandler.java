/*
 * Runs on the given Looper and dispatches each Message by arg1: 1 carries client requests and
 * interaction answers, 4 carries replies from the CCC thread, and 2 is only logged. A request
 * becomes the single ClientRecord in service.currentRequest and is forwarded to the CCC thread
 * with sendToCccThread; the matching CCC reply finishes that record and answers its Messenger
 * through Service.sendReply. Challenge, policy and GUI interactions are shared with a thread
 * waiting on service.syncName: the answer is stored in a field first, then the waiter is notified.
 * The Runnable fields are tasks for this handler's queue that end those interactions or the
 * current request.
 */
package com.velrino.VPN;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.UUID;

import com.velrino.CloudConnector.Logger;
import com.velrino.CloudConnector.R;
import com.velrino.CloudConnector.MessageConstants;
import com.velrino.CloudConnector.PasswordGenerator;
import com.velrino.CloudConnector.ServiceStateId;
import com.velrino.CloudConnector.Utils;

final class VpnServiceHandler extends Handler {

  final Service service;
  /**
   * Set only when cccWrapper.init() returns 0; while false, every arg1 1 message except 17, 18 and
   * 99 is refused with INTERNAL_ERROR, interaction answers included.
   */
  private boolean initialized;
  /**
   * Set by beginChallenge; cleared when a response (12) is consumed, when an accepted cancel (11)
   * arrives, or by the challenge cancel and timeout tasks.
   */
  boolean challengePending;
  char[] challengeResponse;           // user response to the challenge

  private boolean policyContinue; // user response to policy compliance failure
  boolean policyPending; // is a policy complicance interaction pending
  boolean guiPending; // busy - inside GUI checking cycle

  /**
   * Time of the last accepted cancel (11), used only to log how long the cancel took when the CCC
   * reply 10 finishes the relabelled request.
   */
  private long lastCancelTime;
  
  /** Cancels the current challenge when timeout occurs. */
  public final Runnable challengeTimeout = new ChallengeTimeoutTask(this);

  /** Cancels the current challenge when user cancellation occurs. */
  public final Runnable challengeCancel = new ChallengeCancelTask(this);

  /** Cancels current request on timeout. */
  public final Runnable requestTimeout = new RequestTimeoutTask(this);

  /**
   * Ends a pending policy compliance interaction on timeout; removed when the answer (19) arrives
   * first.
   */
  public final Runnable policyTimeout = new PolicyTimeoutTask(this);

  /**
   * Ends a pending policy compliance interaction on a user cancel.
   */
  public final Runnable policyCancel = new PolicyCancelTask(this);

  /** Wakes the thread waiting on the service lock. */
  public final Runnable notifyWaiter = new NotifyWaiterTask(this);

  /**
   * Initializes the CCC library once; a nonzero result from init() leaves the handler
   * uninitialized, and it then refuses requests.
   */
  VpnServiceHandler(Service service, Looper looper) {
    super(looper);
    initialized = false;
    challengePending = false;
    challengeResponse = null;
    policyContinue = false;
    policyPending = false;
    guiPending = false;
    this.service = service;
    new GuiTimeoutTask(this);
    if (service.cccWrapper.init() == 0) {
      initialized = true;
    } else {
      Logger.error("Failed to initialize the CCC library");
    }
  }

  /**
   * Marks a challenge as awaited; only while this is set does handleServiceReply accept a response
   * (12).
   */
  public final synchronized void beginChallenge() {
    challengePending = true;
  }

  public final synchronized void setPolicyContinue(boolean newContinue) {
    policyContinue = newContinue;
  }

  /** Takes and nulls the challenge response char array. */
  public final char[] takeResponse() {
    // Not synchronized, unlike the other accessors; the handler keeps no reference to the returned
    // array.
    char[] temp = challengeResponse;
    challengeResponse = null;
    return temp;
  }

  // signal the service thread which is waiting for a challenge response
  public final synchronized void cancelChallenge() {
    if (challengePending) {
      // Removing the timeout first matters because challengePending stays set here, so
      // challengeTimeout would otherwise still run its reset and 15 message later.
      removeCallbacks(challengeTimeout);
      // The response is wiped before the reference is dropped, so its characters do not stay in
      // memory.
      Utils.wipe(challengeResponse);
      challengeResponse = null;
      synchronized (service.syncName) {
        service.syncName.notify();
      }
    }
  }

  public final void clearRequest() {
    // A cancellable request (listed in Service.requestCodes) is cancelled through a CANCEL (11)
    // service message, which marks it cancelled before it wakes a thread waiting on a challenge;
    // otherwise the challenge is cancelled, the cancel goes straight to the CCC thread and the
    // request is dropped without a reply, its credentials wiped.
    if (service.currentRequest != null && Service.requestCodes.contains(service.currentRequest.state)) {
      service.sendServiceMessage(11, null, 0L);
    } else {
      cancelChallenge();
      service.sendToCccThread(11, null);
      // With no current request, only the challenge cancel and the cancel message (11) take
      // effect.
      if (service.currentRequest != null) {
        Logger.info(new StringBuilder().append("In clearRequest(): dropping request ").append(MessageConstants.messageTypeNames[service.currentRequest.state]).toString());
        service.resetSession(true);
        service.currentRequest = null;
      }
    }
  }

  /**
   * Marks a policy answer as awaited; handleServiceReply stores an answer (19) only while this is
   * set.
   */
  public final synchronized void beginPolicyNotification() {
    policyPending = true;
  }

  /**
   * Resets the answer to false on read, so each answer is taken once and a missing answer reads as
   * false.
   */
  public final synchronized boolean takePolicyContinue() {
    boolean answer = policyContinue;
    policyContinue = false;
    return answer;
  }

  /**
   * Messages with arg1 2 or 4 are handled and return inside the switch; only arg1 1 messages other
   * than 99 reach the request handling after it.
   */
  public final void handleMessage(Message msg) {
    if (msg.arg1 == 1) {
      if (msg.what == 99) {
        return;
      }
    } else {
      switch (msg.arg1) {
        case 2:
          // Replies with arg1 2 are not handled here; they are logged with the current request and
          // dropped.
          Logger.error(new StringBuilder().append("In Service Main: got REPLY with type=").append(MessageConstants.messageTypeNames[msg.what]).append(" current request is ").append(service.currentRequest == null ? "null" : MessageConstants.messageTypeNames[service.currentRequest.state]).toString());
          return;
        case 4:
          // For CCC replies, finished is set only when the reply finishes the current
          // request; that record then receives the success reply below.
          ClientRecord finished;
          if (service.currentRequest == null) {
            finished = null;
          } else {
            // Each case decides whether this reply finishes the current request; an unlisted reply
            // type keeps it current.
            switch (msg.what) {
              default:
                finished = null;
                break;
              case 5:
              case 22:
                // On an error reply (arg2 0) credentials are wiped and the request stays current,
                // so the error path below finishes it and replies. A successful 22 finishes it.
                if (msg.arg2 != 0) {
                  // A successful connect reply (5) does not finish the request here.
                  if (msg.what != 22) {
                    finished = null;
                  } else {
                    finished = service.currentRequest;
                    service.currentRequest = null;
                    Logger.info("In Service Main: finished handling UPDATE_CONNECT request");
                  }
                } else {
                  service.resetSession(true);
                  finished = null;
                }
                break;
              // Replies 6, 7 and 8 do not finish the request in this switch; with arg2 0 the error
              // path below still ends it.
              case 6:
                finished = null;
                break;
              case 7:
                finished = null;
                break;
              case 8:
                finished = null;
                break;
              // A SET (3) is also sent for data carried by other requests, so its reply finishes
              // the record only when the request itself is 3; tunneled records that the request
              // carried data.
              case 3:
                if (!service.currentRequest.tunneled) {
                  Logger.error("In Service Main Thread: got SET reply from CCC thread, but current request (" + MessageConstants.messageTypeNames[service.currentRequest.state] + ") doesn't have SET");
                }
                if (msg.what != service.currentRequest.state) {
                  finished = null;
                } else {
                  finished = service.currentRequest;
                  service.currentRequest = null;
                  Logger.info("In Service Main: finished handling SET request");
                }
                break;
              // A RESET reply (15) finishes only a DISCONNECT (10). A cancelled request (11) waits
              // for the later reply 10, and for other states the reset is expected only from a
              // reconnect, so it is logged otherwise.
              case 15:
                switch (service.currentRequest.state) {
                  case 10:
                    Logger.info("In Service Main: finished handling DISCONNECT request");
                    finished = service.currentRequest;
                    service.currentRequest = null;
                    break;
                  case 11:
                    finished = null;
                    break;
                  default:
                    if (!service.currentRequest.reconnecting) {
                      Logger.error("In Service Main Thread: got RESET reply from CCC thread, but current request (" + MessageConstants.messageTypeNames[service.currentRequest.state] + ") doesn't have RESET");
                    }
                    finished = null;
                  break;
                }
                break;
              // A reply 10 finishes a request of state 10, or one relabelled 11 by an accepted
              // cancel, which sends 11, 15 and 10 to the CCC thread. Example: a cancel at t and a
              // reply 10 at t+3500 ms logs 3 seconds, since the division truncates.
              case 10:
                if (msg.what != service.currentRequest.state) {
                  if (service.currentRequest.state != 11) {
                    finished = null;
                  } else {
                    if (service.currentRequest.state == 11) {
                      Logger.info("In Service main: cancel took " + Long.toString((System.currentTimeMillis() - lastCancelTime) / 1000L) + " seconds");
                    }

                    finished = service.currentRequest;
                    service.currentRequest = null;
                    Logger.info("In Service Main: finished handling " + MessageConstants.messageTypeNames[msg.what] + " request");
                  }
                } else {
                  finished = service.currentRequest;
                  service.currentRequest = null;
                  Logger.info("In Service Main: finished handling " + MessageConstants.messageTypeNames[msg.what] + " request");
                }
                break;
              // SET_DEBUG reply (4) finishes only a request of state 4; a request 13 is finished
              // on the status path instead.
              case 4:
                if (msg.what != service.currentRequest.state) {
                  finished = null;
                } else {
                  finished = service.currentRequest;
                  service.currentRequest = null;
                  Logger.info("In Service Main: finished handling SET_DEBUG request");
                }
                break;
              // The state ordinal is added to the reply data first. A status query (9) arriving
              // while another request is current (not 9 or 13) is answered straight to
              // eventMessenger, keeping that request current; otherwise the status request itself
              // is finished.
              case 9:
                msg.getData().putInt("status", service.currentState.ordinal());
                if (msg.what != service.currentRequest.state && service.currentRequest.state != 13) {
                  if (service.eventMessenger != null) {
                    String errorMessage;
                    int errorCode;
                    // arg2 0 marks an error reply whose code and message come from the data
                    // bundle; success is sent only for arg2 exactly 1.
                    if (msg.arg2 == 0) {
                      Bundle errorData = msg.getData();
                      errorCode = errorData.getInt("error_code");
                      errorMessage = errorData.getString("error_msg");
                    } else {
                      errorMessage = null;
                      errorCode = 0;
                    }
                    Service.sendReply(msg.arg2 == 1, errorCode, errorMessage, msg.what, 2, msg.getData(), service.eventMessenger);
                    service.eventMessenger = null;
                    Logger.info("In Service Main: finished handling STATUS request");
                    return;
                  }
                  finished = null;
                } else {
                  finished = service.currentRequest;
                  service.currentRequest = null;
                }
                // eventMessenger is cleared after each status reply, so a later reply 9 is not
                // sent to an old sender.
                service.eventMessenger = null;
                Logger.info("In Service Main: finished handling STATUS request");
                break;
              // A reply 14 does not finish the request in this switch; an error first resets the
              // session, then the error path ends the request.
              case 14:
                if (msg.arg2 != 0) {
                  finished = null;
                } else {
                  service.resetSession(true);
                  finished = null;
                }
                break;
            }
          }
          // If a request is still current, an error reply ends it whatever its type and sends the
          // error to the record's Messenger, typed with the record's state rather than with
          // msg.what.
          if (msg.arg2 == 0) {
            if (service.currentRequest != null) {
              if (msg.what != service.currentRequest.state) {
                Logger.info("In Service Main: got error reply on " + MessageConstants.messageTypeNames[msg.what] + " request, but current request is " + MessageConstants.messageTypeNames[service.currentRequest.state]);
              }
              finished = service.currentRequest;
              service.currentRequest = null;
              Logger.info("In Service Main: finished handling " + MessageConstants.messageTypeNames[msg.what] + " request due to error");
              Bundle errorData = msg.getData();
              int errorCode = errorData.getInt("error_code");
              String errorMessage = errorData.getString("error_msg");
              Service.sendReply(false, errorCode, errorMessage, finished.state, 2, null, finished.messenger);
              return;
            }
            return;
          } else {
            // Success goes to the finished record; only a status reply (9) carries data, which
            // includes the status ordinal added above.
            if (finished != null) {
              Bundle replyData;
              if (msg.what != 9) {
                replyData = null;
              } else {
                replyData = msg.getData();
              }
              Service.sendReply(true, 0, null, finished.state, 2, replyData, finished.messenger);
              return;
            }
            return;
          }
        default:
          Logger.error("In Service Main thread: got an unknown message type " + Integer.toString(msg.arg1));
          return;
      }
    }

    // "service_message" marks requests from the service itself; it becomes ClientRecord.verified.
    boolean fromService = msg.getData().getBoolean("service_message");
    Messenger replyTo = msg.replyTo;
    Service.logMessage(msg);
    int registration = 0;
    // Requests 17 and 18 set or clear the status Messenger; they skip every check below and get no
    // reply.
    if (msg.arg1 == 1) {
      switch (msg.what) {
        case 17:
          service.statusMessenger = msg.replyTo;
          registration = 1;
          break;
        case 18:
          service.statusMessenger = null;
          registration = 1;
          break;
        default:
          registration = 0;
        break;
      }
    } else {
      registration = 0;
    }

    if (registration == 0) {
      if (!initialized) {
        Logger.error("In Service Main thread: CCC not initialized");
        Service.sendReply(false, -1, Service.getErrorDescription(R.string.INTERNAL_ERROR), msg.what, 2, null, replyTo);
      } else {
        boolean noActiveSite;
        // activeSite is read under siteLock, and site settings are loaded when no site is active
        // yet.
        synchronized (service.siteLock) {
          noActiveSite = service.activeSite == null;
        }
        if (noActiveSite) {
          service.loadSiteSettings();
        }
        // Answers consumed by handleServiceReply end here; anything else is treated as a request.
        if (!handleServiceReply(msg)) {
          // One request is served at a time, but a cancel (11), status (9), 21, or a 10 during
          // request 16 may arrive while another is current. Example: a connect (5) arriving during
          // a DISCONNECT (10) is refused with REQUEST_IN_PROGRESS.
          if (service.currentRequest != null && msg.what != 11 && msg.what != 9 && (msg.what != 10 || service.currentRequest.state != 16) && msg.what != 21) {
            Logger.error("In Service Main thread: already serving one request (" + MessageConstants.messageTypeNames[service.currentRequest.state] + "), dropped (" + MessageConstants.messageTypeNames[msg.what] + ")");
            Service.sendReply(false, -1, Service.getErrorDescription(R.string.REQUEST_IN_PROGRESS), msg.what, 2, null, replyTo);
            return;
          }
          Bundle data = msg.getData();
          boolean noData = data == null || data.isEmpty();
          // A record is created only when none is current, so 9, 10 and 21 arriving during another
          // request leave that record in place, and a cancel never becomes the current request.
          if (service.currentRequest == null && msg.what != 11) {
            ClientRecord record = new ClientRecord();
            record.verified = fromService;
            record.state = msg.what;
            record.messenger = replyTo;
            record.reconnecting = msg.arg2 == 1;
            record.tunneled = data != null;
            service.currentRequest = record;
          }

          // A 10 arriving during request 16 redirects the record's replies to the newest sender.
          if (msg.what == 10 && service.currentRequest.state == 16) {
            if (service.currentRequest.messenger != msg.replyTo) {
              service.currentRequest.messenger = msg.replyTo;
            }
          }
          // The reset (15) and the carried data (3) are sent before the request's own message
          // below.
          if (msg.arg2 == 1) {
            service.sendToCccThread(15, null);  // tell the CCC thread to reset
          }
          if (!noData) {
            service.sendToCccThread(3, data);
          }
          Bundle statusReply = new Bundle();
          switch (msg.what) {
            default:
              Logger.error("In Service Main thread got request with unknown request code = " + Integer.toString(msg.what));
              Service.sendReply(false, -1, Service.getErrorDescription(R.string.BAD_REQUEST), msg.what, 2, null, replyTo);
              return;
            // A bare SET needs nothing more: its data was sent above and the CCC reply 3 finishes
            // it.
            case 3:
              return;
            // The log level comes from the "debug" int in the data; 13 goes on to the status reply
            // after the switch, while 4 waits for its own reply.
            case 4:
            case 13:
              Logger.setLevel(data.getInt("debug"));
              service.sendToCccThread(4, data);
              if (msg.what != 4) {
                // a status reply follows below
                break;
              }
              return;
            // A p12pass is analyzed and stored before connecting. With auth "t" the certificate
            // from p12file must load, or the record is cleared and the sender gets
            // keychain_cert_load_failed; any other auth, or none, connects directly.
            case 5:
              Logger.info("In Service Main: inside connect messgae.");
              if (data.containsKey("p12pass")) {
                service.passwordCharacteristics = Utils.analyzePassword(data.getCharArray("p12pass"));
              }
              String authType = data.getString("auth");
              if (authType != null && "t".equals(authType) ? service.loadCertificate(data.getString("p12file")) : true) {
                service.setClient(replyTo, fromService);
                service.sendToCccThread(5, data);
                return;
              }
              service.currentRequest = null;
              Service.sendReply(false, -1, Service.getErrorDescription(R.string.keychain_cert_load_failed), msg.what, 2, null, replyTo);
              return;
            case 6:
              service.sendToCccThread(6, data);
              return;
            case 7:
              service.sendToCccThread(7, data);
              return;
            case 8:
              service.sendToCccThread(8, data);
              return;
            case 9:
              break;
            // Marking the record as reconnecting keeps the reply 15 from being logged as
            // unexpected, and for state 10 that reply finishes it.
            case 10:
              service.resetSession(false);
              if (service.currentRequest != null && !service.currentRequest.reconnecting) {
                service.currentRequest.reconnecting = true;
              }
              service.sendToCccThread(15, null);
              return;
            // An accepted cancel relabels the request as 11, wakes a waiting challenge with a null
            // response, and sends 11, 15 and 10 to the CCC thread; the reply 10 then finishes it.
            // A refused cancel only gets an error reply.
            case 11:
              String cancelError;
              if (service.currentRequest != null) {
                if (Service.requestCodes.contains(service.currentRequest.state)) {
                  Logger.info(new StringBuilder().append("Cancelling ").append(MessageConstants.messageTypeNames[service.currentRequest.state]).append(" request").toString());
                  service.currentRequest.state = 11;
                  if (challengePending) {
                    challengeResponse = null;
                    synchronized (service.syncName) {
                      service.syncName.notify();
                    }
                    challengePending = false;
                  }
                  lastCancelTime = System.currentTimeMillis();
                  service.sendToCccThread(11, null);
                  service.resetSession(false);
                  service.sendToCccThread(15, null);
                  service.sendToCccThread(10, null);
                  cancelError = null;
                } else {
                  cancelError = "Outstanding request not cancellable";
                }
              } else {
                cancelError = "There is no outstanding request";
              }
              // A refused cancel leaves any current request running.
              if (cancelError != null) {
                Service.sendReply(false, -1, cancelError, msg.what, 2, null, replyTo);
              }
              return;
            // A response (12) reaches here only when no challenge was pending; the record just
            // created for it is cleared and the sender gets "no challenge".
            case 12:
              service.currentRequest = null;
              Logger.error("In Service Main thread got CHL_RESPONSE but challenge response loop hasn't been started");
              Service.sendReply(false, -1, "no challenge", msg.what, 2, null, replyTo);
              return;
            // Starts the requestTimeout; if no 21 arrives within 10000 ms, RequestTimeoutTask
            // clears the request.
            case 14:
              service.sendToCccThread(14, null);
              postDelayed(requestTimeout, 10000L);
              return;
            // Sends 10 to the CCC thread, then reads the active site's settings under siteLock.
            // Auth "t" reloads the certificate and sends 16 only if it loads; auth "c" with a
            // stored salt first sends a password derived from the device id and salt as p12pass
            // (SET 3). setClient is called either way.
            case 16:
              service.sendToCccThread(10, null);
              String auth = null;
              String p12file = null;
              String certSalt = null;
              boolean cloudSite;
              synchronized (service.siteLock) {
                auth = (String) service.activeSite.get("auth");
                p12file = (String) service.activeSite.get("p12file");
                if (service.activeCertInfo != null) {
                  certSalt = (String) service.activeCertInfo.get("cert_pass_salt");
                }
                cloudSite = "true".equals(service.activeSite.get("cloud"));
              }
              // Tear off tunnel for cloud site:
              if (cloudSite) {
                service.closeTunnel();
              }

              boolean success = true;
              if (auth != null) {
                if ("t".equals(auth)) {
                  success = service.loadCertificate(p12file);
                } else if ("c".equals(auth)) {
                 if (certSalt != null) {
                   UUID deviceId = Utils.getDeviceId(service);
                   Bundle passwordData = new Bundle();
                   char[] password = PasswordGenerator.generatePassword(deviceId, Utils.stringToBytes(certSalt), false);
                   passwordData.putCharArray("p12pass", password);
                   service.sendToCccThread(3, passwordData);
                 }
                }
              }
              if (success) {
                 service.sendToCccThread(16, null);
              }
              service.setClient(replyTo, fromService);
              return;
            // Cancels the requestTimeout started by 14. With arg2 1 the current record becomes
            // state 10, so the CCC reply 10 finishes it; otherwise the data goes out as 22, whose
            // successful reply finishes it.
            case 21:
              service.verifyPending = false;
              service.resetSession(false);
              if (msg.arg2 == 1) {
                service.currentRequest.state = 10;
                service.resetSession(false);
                service.sendToCccThread(10, null);
              } else {
                service.sendToCccThread(22, data);
              }
              removeCallbacks(requestTimeout);
              return;
          }

          // Reached only for 9 and 13. While connected, the CCC thread is asked for status and its
          // reply 9 answers the sender; otherwise the state ordinal is sent at once, and the
          // record is cleared if it is the status request itself.
          if (service.currentState == ServiceStateId.CONNECTED) {
            service.eventMessenger = replyTo;
            service.sendToCccThread(9, null);
          } else {
            statusReply.putInt("status", service.currentState.ordinal());
            if (service.currentRequest.state == 9 || service.currentRequest.state == 13) {
              service.currentRequest = null;
            }
            Service.sendReply(true, 0, "", msg.what, 2, statusReply, replyTo);
            Logger.info("In Service Main: finished handling STATUS request.");
          }
        }
      }
    }
  }

  /** Handles replies to pending challenge, policy compliance and GUI interactions. */
  private boolean handleServiceReply(Message msg) {
    // Returns true for policy (19) and GUI (102) replies even when nothing was pending, and for a
    // challenge response (12) only when a challenge is pending. The answer is stored before the waiter on service.syncName is woken, so the waiter
    // finds it on wake-up.
    boolean consumed = true;
    if (msg.arg1 == 1) {
      switch (msg.what) {
        case 12:
          // challengeTimeout is removed and the answer stored before the waiter is woken, so a
          // queued timeout cannot null the answer afterwards.
          if (challengePending) {
            removeCallbacks(challengeTimeout);
            Bundle data = msg.getData();
            challengeResponse = data.getCharArray("response");
            // A bundle without "response" still wakes the waiter, with a null answer.
            if (challengeResponse == null) {
              Logger.error("In Service Main thread got an empty response");
            }
            synchronized (service.syncName) {
              service.syncName.notify();
            }
            challengePending = false;
          } else {
            Logger.error("In Service: got CHL_RESPONSE but no challenge was issued.");
            return false;
          }
          return consumed;
        case 19:
          if (policyPending) {
            // A missing "continue" key stores false.
            removeCallbacks(policyTimeout);
            Bundle data = msg.getData();
            policyContinue = data.getBoolean("continue");
            synchronized (service.syncName) {
              service.syncName.notify();
            }
            policyPending = false;
          } else {
            Logger.error("In Service: got POLICY_COMPLIANCE message but policy notification wan't issed.");
            return consumed;
          }
          return consumed;
        case 102:
          Logger.info("In Service got HAVE_GUI response");
          // No answer is stored for the GUI check; the wake-up itself is the reply.
          if (guiPending) {
            synchronized (service.syncName) {
              service.syncName.notify();
            }
            guiPending = false;
          } else {
            Logger.error("In Service: got HAVE_GUI message but check gui is false.");
            return consumed;
          }
          return consumed;
         default:
           break;
      }
    }
    return false;
  }
}
